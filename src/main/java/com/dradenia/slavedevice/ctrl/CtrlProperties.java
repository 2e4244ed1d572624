package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.slavedevice.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class CtrlProperties implements IController {
	protected Context context;

	public CtrlProperties(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		// A TreeMap sorts the JSON keys. The keys starting with "*" come before the lowercase
		// ones, because '*' sorts below letters, so the app entries lead.
		Map<String, String> systemProperties = new TreeMap<String, String>();
		
		// add some custom app infos
		systemProperties.put("*.app.version", System.getProperty("*.app.version"));
		String appTypeComments = System.getProperty("*.app.type.comments");
		// Unlike the other entries, this one is left out entirely when blank.
		if (StringUtils.isNotBlank(appTypeComments)) {
			systemProperties.put("*.app.type .comments", appTypeComments);
		}
		systemProperties.put("*.app.type", System.getProperty("*.app.type"));
		systemProperties.put("*.copyright .notice.a", context.getString(R.string.copyright_a));
		systemProperties.put("*.copyright .notice.b", context.getString(R.string.copyright_b));
		systemProperties.put("*.copyright .notice.c", context.getString(R.string.copyright_c));
		systemProperties.put("*.copyright .notice.d", context.getString(R.string.copyright_d));
		
		// add original system properties
		systemProperties.put("file.encoding", System.getProperty("file.encoding"));
		systemProperties.put("http.agent", System.getProperty("http.agent"));
		systemProperties.put("java.runtime .version", System.getProperty("java.runtime.version"));
		systemProperties.put("java .specification .name", System.getProperty("java.specification.name"));
		systemProperties.put("os.arch", System.getProperty("os.arch"));
		systemProperties.put("os.name", System.getProperty("os.name"));
		systemProperties.put("os.version", System.getProperty("os.version"));
		systemProperties.put("user.language", System.getProperty("user.language"));
		systemProperties.put("user.region", System.getProperty("user.region"));

		ObjectMapper mapper = new ObjectMapper();
		String jsonData = mapper.writeValueAsString(systemProperties);

		Response response = new NanoHTTPD.Response(Response.Status.OK,
				"application/json", jsonData);
		return HttpHelper.addNoCacheHeaders(response);
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession s, Response r)
			throws IOException {
		// NOP
	}
}

// Web client of the phone's server; every URL is relative, so a secure link keeps its id.
var current = null;

function query(params) {
  return Object.keys(params).map(function (k) {
    return k + '=' + encodeURIComponent(params[k]);
  }).join('&');
}

function getJson(url) {
  return fetch(url).then(function (r) { return r.json(); });
}

function cell(row, content) {
  var td = document.createElement('td');
  if (content instanceof Node) {
    td.appendChild(content);
  } else {
    td.textContent = content || '';
  }
  row.appendChild(td);
}

function icon(file) {
  var img = document.createElement('img');
  if (file.image) {
    img.src = 'imageThumbnail?' + query({ selectedFile: file.fullFilename });
  } else {
    var dot = file.name.lastIndexOf('.');
    var ext = dot > 0 ? file.name.substring(dot + 1).toLowerCase() : 'none';
    img.src = 'static/img/extensions_icons/file_extension_' + ext + '.png';
  }
  return img;
}

function render(infos) {
  current = infos.selectedFile.fullFilename;
  document.getElementById('folder').textContent = current;
  document.getElementById('deleteChecked').hidden = !infos.deleteAllowed;
  var tbody = document.getElementById('files');
  tbody.innerHTML = '';
  infos.files.forEach(function (file) {
    var row = document.createElement('tr');
    var parent = file.name === '[..]';
    var box = document.createElement('input');
    box.type = 'checkbox';
    box.value = file.name;
    box.hidden = parent;
    cell(row, box);
    cell(row, file.directory ? '' : icon(file));
    var link = document.createElement('a');
    link.textContent = file.directory && !parent ? file.name + '/' : file.name;
    if (file.directory) {
      link.href = '#';
      link.onclick = function () { list(file.fullFilename); return false; };
    } else {
      link.href = 'download?' + query({ downloadSingleFile: 1, selectedFile: file.fullFilename });
    }
    cell(row, link);
    cell(row, file.directory ? '' : file.size);
    cell(row, file.lastModified);
    tbody.appendChild(row);
  });
}

function list(folder) {
  return getJson('files.json' + (folder ? '?' + query({ selectedFile: folder }) : '')).then(render);
}

// nbFiles, selectedFile and f0..fN name the checked files, as the server expects them
function checked(params) {
  var boxes = document.querySelectorAll('#files input:checked');
  params.nbFiles = boxes.length;
  params.selectedFile = current;
  boxes.forEach(function (box, i) { params['f' + i] = box.value; });
  return boxes.length;
}

function showProgress() {
  getJson('progressInfos.json').then(function (p) {
    var text = p.formattedDetails + ' ' + p.activityCurrentDetail;
    if (p.downloadCompleted) {
      text += ' - completed';
    } else if (p.interrupted) {
      text += ' - interrupted';
    } else {
      setTimeout(showProgress, 500);
    }
    document.getElementById('progress').textContent = text;
  });
}

document.getElementById('downloadChecked').onclick = function () {
  var params = { downloadMultipleFiles: 1 };
  if (checked(params) === 0) {
    return;
  }
  getJson('progressInfosReset.json').then(function () {
    document.getElementById('downloader').src = 'download?' + query(params);
    setTimeout(showProgress, 500);
  });
};

document.getElementById('deleteChecked').onclick = function () {
  var params = {};
  if (checked(params) > 0 && confirm('Delete ' + params.nbFiles + ' file(s)?')) {
    getJson('filesDelete.json?' + query(params)).then(render);
  }
};

document.getElementById('upload').onsubmit = function () {
  var data = new FormData();
  var files = document.getElementById('uploadFiles').files;
  // one field a file: the server keeps one file per field name
  for (var i = 0; i < files.length; i++) {
    data.append('file' + i, files[i]);
  }
  fetch('filesUpload', { method: 'POST', body: data }).then(function () {
    document.getElementById('uploadResult').textContent = files.length + ' file(s) uploaded';
    list(current);
  });
  return false;
};

getJson('properties.json').then(function (properties) {
  var tbody = document.getElementById('properties');
  Object.keys(properties).forEach(function (key) {
    var row = document.createElement('tr');
    cell(row, key);
    cell(row, properties[key]);
    tbody.appendChild(row);
  });
});

list(null);

/*
 * Upload script of the myReader Wi-Fi transfer page (served at /.wfs/js/wsf.js).
 * js_upload_method(dir) lets the user pick files; each one is sent in its own POST to
 * /<encoded file name> as a multipart/form-data body with one part, while the bar in
 * #myProgress / #myBar / #label shows the progress. The page is reloaded when all are sent.
 * dir is the server address the page was built with; the files go to the folder listed.
 */
(function () {
    "use strict";

    var INPUT_ID = "wsf_file_input";

    function byId(id) {
        return document.getElementById(id);
    }

    function showProgress(percent) {
        var box = byId("myProgress");
        var bar = byId("myBar");
        var label = byId("label");
        if (box) {
            box.style.display = "block";
        }
        if (bar) {
            bar.style.width = percent + "%";
        }
        if (label) {
            label.textContent = percent + "%";
        }
    }

    function hideProgress() {
        var box = byId("myProgress");
        if (box) {
            box.style.display = "none";
        }
    }

    // The folder of the page being shown, e.g. "/" for the root listing.
    function currentFolder() {
        var path = window.location.pathname || "/";
        return path.substring(0, path.lastIndexOf("/") + 1) || "/";
    }

    function uploadOne(file, done) {
        var form = new FormData();
        form.append("file", file, file.name);
        var xhr = new XMLHttpRequest();
        xhr.open("POST", currentFolder() + encodeURIComponent(file.name), true);
        xhr.upload.onprogress = function (event) {
            if (event.lengthComputable && event.total > 0) {
                showProgress(Math.floor(event.loaded * 100 / event.total));
            }
        };
        xhr.onload = function () {
            if (xhr.status >= 200 && xhr.status < 300) {
                showProgress(100);
                done(null);
            } else {
                done(file.name + ": HTTP " + xhr.status);
            }
        };
        xhr.onerror = function () {
            done(file.name + ": network error");
        };
        showProgress(0);
        xhr.send(form);
    }

    function uploadAll(files) {
        var list = Array.prototype.slice.call(files);
        var errors = [];
        function next() {
            if (list.length === 0) {
                hideProgress();
                if (errors.length > 0) {
                    window.alert(errors.join("\n"));
                }
                window.location.reload();
                return;
            }
            uploadOne(list.shift(), function (error) {
                if (error) {
                    errors.push(error);
                }
                next();
            });
        }
        next();
    }

    // One hidden file input in the page; choosing files in it starts the upload.
    function fileInput() {
        var input = byId(INPUT_ID);
        if (!input) {
            input = document.createElement("input");
            input.type = "file";
            input.id = INPUT_ID;
            input.multiple = true;
            input.style.display = "none";
            input.addEventListener("change", function () {
                if (input.files && input.files.length > 0) {
                    uploadAll(input.files);
                }
            });
            document.body.appendChild(input);
        }
        return input;
    }

    window.js_upload_method = function (dir) {
        var input = fileInput();
        input.value = "";
        input.click();
        return false;
    };

    document.addEventListener("DOMContentLoaded", fileInput);
})();

/*
 * Course article and activity pages (WebviewActivity). The page is
 *   <div id="articleHtml"> ...article or activity html... </div>
 * and, for an activity, it sits in a <form> with <button id="submitBtn" data-id="itemId">.
 *
 * Called from Java through javascript: URLs:
 *   updateFontSize(size)        size in px, "15" to "22"
 *   changeTheme(theme)          "white", "night" or "sepia"
 *   changeLineHeight(value)     "line-height-small", "line-height-medium" or "line-height-large"
 *   changeTextAlignment(value)  "justify-left", "justify-center" or "justify"
 *   loadActivityData(json)      saved answers, a JSON object text (see collectActivityData)
 * Calls Java through JsInterface.submitFormData(data, itemId) when Submit is pressed.
 */

var THEMES = ["white", "night", "sepia"];
var LINE_HEIGHTS = ["line-height-small", "line-height-medium", "line-height-large"];
var ALIGNMENTS = ["justify-left", "justify-center", "justify"];

function replaceClass(element, choices, value) {
    for (var i = 0; i < choices.length; i++) {
        $(element).removeClass(choices[i]);
    }
    if ($.inArray(value, choices) >= 0) {
        $(element).addClass(value);
    }
}

function updateFontSize(size) {
    var px = parseInt(size, 10);
    if (!isNaN(px)) {
        $("#articleHtml").css("font-size", px + "px");
    }
}

function changeTheme(theme) {
    var classes = [];
    for (var i = 0; i < THEMES.length; i++) {
        classes.push("theme-" + THEMES[i]);
    }
    replaceClass("body", classes, "theme-" + theme);
}

function changeLineHeight(value) {
    replaceClass("#articleHtml", LINE_HEIGHTS, value);
}

function changeTextAlignment(value) {
    replaceClass("#articleHtml", ALIGNMENTS, value);
}

/* The key of a form field: its name, else its id. Fields with neither are not saved. */
function fieldKey(field) {
    return $(field).attr("name") || $(field).attr("id") || "";
}

/*
 * The answers as a flat object: a text field, text area or single select gives a string, a radio
 * group gives the checked value (or "" when none is checked), and check boxes or a multiple select
 * give an array of the chosen values.
 */
function collectActivityData() {
    var data = {};
    $("#articleHtml").find("input, textarea, select").each(function () {
        var key = fieldKey(this);
        var type = ($(this).attr("type") || "").toLowerCase();
        if (key === "" || type === "button" || type === "submit" || type === "reset" || type === "hidden") {
            return;
        }
        if (type === "radio") {
            if (!(key in data)) {
                data[key] = "";
            }
            if (this.checked) {
                data[key] = $(this).val();
            }
        } else if (type === "checkbox") {
            if (!(key in data)) {
                data[key] = [];
            }
            if (this.checked) {
                data[key].push($(this).val());
            }
        } else if (this.tagName.toLowerCase() === "select" && this.multiple) {
            data[key] = $(this).val() || [];
        } else {
            data[key] = $(this).val();
        }
    });
    return data;
}

/* Puts saved answers back into the form fields of the same keys. */
function fillActivityData(data) {
    $("#articleHtml").find("input, textarea, select").each(function () {
        var key = fieldKey(this);
        if (key === "" || !(key in data)) {
            return;
        }
        var value = data[key];
        var type = ($(this).attr("type") || "").toLowerCase();
        if (type === "radio") {
            this.checked = ($(this).val() === String(value));
        } else if (type === "checkbox") {
            var values = $.isArray(value) ? value : [value];
            this.checked = $.inArray($(this).val(), $.map(values, String)) >= 0;
        } else {
            $(this).val(value);
        }
    });
}

/*
 * The answers come back inside a quoted javascript: URL, where the escapes of the JSON text are
 * undone once; a line break written as \n in the JSON then arrives as a real line break, which is
 * put back before parsing.
 */
function parseActivityData(json) {
    if (typeof json === "object") {
        return json;
    }
    try {
        return JSON.parse(json);
    } catch (e) {
        try {
            return JSON.parse(String(json).replace(/\r/g, "\\r").replace(/\n/g, "\\n").replace(/\t/g, "\\t"));
        } catch (e2) {
            return null;
        }
    }
}

function loadActivityData(json) {
    var data = parseActivityData(json);
    if (data === null) {
        return;
    }
    fillActivityData(data);
    $("body").addClass("activity-submitted");
    $("#submitBtn").text("Update");
}

function submitActivity() {
    var itemId = $("#submitBtn").attr("data-id");
    var data = JSON.stringify(collectActivityData());
    if (window.JsInterface) {
        window.JsInterface.submitFormData(data, itemId);
    }
}

$(function () {
    $("body").addClass("theme-white");
    $("#articleHtml").addClass("line-height-medium");
    // The page is loaded from a string, so a real form submission would navigate away.
    $(document).on("submit", "form", function (event) {
        event.preventDefault();
        submitActivity();
        return false;
    });
});

/*
 * Reflowable reader page script (R.raw.reader). ReflowReaderActivity puts it, after jQuery, into
 * the head of its reader page, whose body holds #readerViewer > #readerContent and #readerOverlay.
 *
 * A section of the book is laid out in columns exactly one screen wide, so each column is a page;
 * the page shown is chosen by moving #readerContent sideways. The activity calls the functions
 * below through "javascript:" URLs (addContentTowebview, goToColumn, moveToPara, updateFontSize,
 * changeTheme, changeLineHeight, changeTextAlignment, resetReaderOnConfigChange, clearHtml,
 * handleIntralinkClick), and the page answers through the ReaderJsInterface bridge.
 */

var reader = {
    margin: 16,
    pageWidth: 0,
    pageHeight: 0,
    column: 0,
    columns: 1,
    fontSize: 18,
    isFirstSection: false,
    isLastSection: false,
    stayOnLastColumn: false
};

var READER_THEMES = ['white', 'night', 'sepia'];
var READER_LINE_HEIGHTS = ['line-height-small', 'line-height-medium', 'line-height-large'];
var READER_ALIGNMENTS = ['justify', 'justify-left', 'justify-center'];

/* Calls a method of the activity's bridge (with at most one argument), if the page is shown by
   the reader. */
function callReader(name, argument) {
    if (typeof ReaderJsInterface === 'undefined' || !ReaderJsInterface[name]) {
        return;
    }
    if (arguments.length > 1) {
        ReaderJsInterface[name](argument);
    } else {
        ReaderJsInterface[name]();
    }
}

function readerContent() {
    return document.getElementById('readerContent');
}

/* Replaces whichever class of the group the body has with the given one. */
function setBodyClass(group, value) {
    var body = document.body;
    for (var i = 0; i < group.length; i++) {
        body.classList.remove(group[i]);
    }
    body.classList.add(value);
}

/* Sizes the viewer to the screen and the content to one-page-wide columns. */
function layoutReader(displayWidth, displayHeight) {
    var width = window.innerWidth || displayWidth || reader.pageWidth;
    var height = window.innerHeight || displayHeight || reader.pageHeight;
    reader.pageWidth = width;
    reader.pageHeight = height;

    var m = reader.margin;
    var viewer = document.getElementById('readerViewer');
    viewer.style.width = width + 'px';
    viewer.style.height = height + 'px';

    var content = readerContent();
    content.style.width = (width - 2 * m) + 'px';
    content.style.height = (height - 2 * m) + 'px';
    content.style.padding = m + 'px';
    content.style.webkitColumnWidth = (width - 2 * m) + 'px';
    content.style.columnWidth = (width - 2 * m) + 'px';
    content.style.webkitColumnGap = (2 * m) + 'px';
    content.style.columnGap = (2 * m) + 'px';

    var style = document.getElementById('readerPageStyle');
    if (!style) {
        style = document.createElement('style');
        style.id = 'readerPageStyle';
        document.head.appendChild(style);
    }
    // Pictures never overflow a page.
    style.textContent = '#readerContent img, #readerContent svg, #readerContent video {'
        + ' max-width: 100%; max-height: ' + (height - 2 * m) + 'px; }';

    countColumns();
}

/* Index of the column (page) an element starts in. */
function columnOf(element) {
    var contentLeft = readerContent().getBoundingClientRect().left + reader.margin;
    var left = element.getBoundingClientRect().left - contentLeft;
    return Math.max(0, Math.floor((left + 1) / reader.pageWidth));
}

function countColumns() {
    var content = readerContent();
    var marker = document.getElementById('readerEndMarker');
    if (!marker) {
        marker = document.createElement('span');
        marker.id = 'readerEndMarker';
    }
    // Always the last thing in the section, so its column is the last page.
    content.appendChild(marker);
    reader.columns = Math.max(1, columnOf(marker) + 1);
    if (reader.column > reader.columns - 1) {
        reader.column = reader.columns - 1;
    }
}

function showColumn(column, duration) {
    column = Math.max(0, Math.min(column, reader.columns - 1));
    reader.column = column;
    reader.stayOnLastColumn = false;
    var content = readerContent();
    var transition = duration > 0 ? 'transform ' + duration + 'ms ease-out' : 'none';
    content.style.webkitTransition = duration > 0 ? '-webkit-' + transition : 'none';
    content.style.transition = transition;
    var shift = 'translateX(' + (-column * reader.pageWidth) + 'px)';
    content.style.webkitTransform = shift;
    content.style.transform = shift;
}

/* Lays the section out again (new size, font or spacing), keeping the reader near the same place. */
function relayoutKeepingPlace(displayWidth, displayHeight) {
    var place = reader.columns > 1 ? reader.column / reader.columns : 0;
    layoutReader(displayWidth, displayHeight);
    showColumn(Math.round(place * reader.columns), 0);
}

/* Called by the activity after a swipe or drag: 'next', 'prev', or 'no' to settle on the page. */
function goToColumn(dir, duration) {
    if (dir === 'next') {
        if (reader.column < reader.columns - 1) {
            showColumn(reader.column + 1, duration);
        } else {
            showColumn(reader.column, duration);
            if (!reader.isLastSection) {
                callReader('loadNextPrevSection', 'next');
            }
        }
    } else if (dir === 'prev') {
        if (reader.column > 0) {
            showColumn(reader.column - 1, duration);
        } else {
            showColumn(0, duration);
            if (!reader.isFirstSection) {
                callReader('loadNextPrevSection', 'prev');
            }
        }
    } else {
        showColumn(reader.column, duration);
    }
}

/* Shows a section: moveToLastColumn opens it at its last page (coming back from the next one),
   paraId ('no' for none) opens it at that paragraph. */
function addContentTowebview(sectionHtml, displayWidth, displayHeight, moveToLastColumn, paraId,
                             fontSize, scaleDensity, isFirstSection, isLastSection) {
    try {
        reader.isFirstSection = isFirstSection;
        reader.isLastSection = isLastSection;
        reader.fontSize = fontSize;
        document.body.style.fontSize = fontSize + 'px';

        var content = readerContent();
        content.innerHTML = sectionHtml;
        reader.column = 0;
        layoutReader(displayWidth, displayHeight);
        bindSectionElements(content);

        // Pictures change the layout when they arrive.
        var images = content.getElementsByTagName('img');
        for (var i = 0; i < images.length; i++) {
            images[i].addEventListener('load', onSectionImageLoaded);
        }

        setTimeout(function () {
            layoutReader(displayWidth, displayHeight);
            if (moveToLastColumn) {
                showColumn(reader.columns - 1, 0);
                reader.stayOnLastColumn = true;
            } else if (paraId && paraId !== 'no') {
                moveToPara(paraId);
            } else {
                showColumn(0, 0);
            }
            callReader('hideReaderProgressBar');
            callReader('delayedHideActionBar');
        }, 100);
    } catch (e) {
        callReader('hideReaderProgressBar');
        callReader('showToast', 'The page could not be shown: ' + e.message);
    }
}

function onSectionImageLoaded() {
    var stayOnLast = reader.stayOnLastColumn;
    countColumns();
    if (stayOnLast) {
        showColumn(reader.columns - 1, 0);
        reader.stayOnLastColumn = true;
    }
}

/* Pictures and tables open in the zoomer, videos report their end (to leave full screen). */
function bindSectionElements(content) {
    var images = content.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        images[i].addEventListener('click', function (event) {
            event.preventDefault();
            callReader('openImageZoomer', this.getAttribute('src'));
        });
    }
    var tables = content.getElementsByTagName('table');
    for (var j = 0; j < tables.length; j++) {
        tables[j].addEventListener('click', function (event) {
            if (event.target.closest && event.target.closest('a')) {
                return;
            }
            callReader('openTableZoomer', this.outerHTML);
        });
    }
    var media = content.querySelectorAll('video, audio');
    for (var k = 0; k < media.length; k++) {
        media[k].addEventListener('ended', function () {
            callReader('notifyVideoEnd');
        });
    }
}

/* Opens the page that holds the element with this id (or name). */
function moveToPara(paraId) {
    if (!paraId || paraId === 'no') {
        return;
    }
    var target = document.getElementById(paraId);
    if (!target) {
        var named = document.getElementsByName(paraId);
        target = named.length > 0 ? named[0] : null;
    }
    if (target) {
        showColumn(columnOf(target), 0);
    }
}

/* A link inside the book: the activity passes the last part of its address, such as
   "section", "section.xml#para" or "#para". */
function handleIntralinkClick(link) {
    var section = link;
    var para = '';
    var hash = link.indexOf('#');
    if (hash >= 0) {
        section = link.substring(0, hash);
        para = link.substring(hash + 1);
    }
    section = section.replace(/\.(xhtml|html|htm|xml)$/i, '');
    if (section === '') {
        moveToPara(para);
    } else {
        callReader('handleIntraLink', para ? section + '-' + para : section);
    }
}

function updateFontSize(size) {
    reader.fontSize = parseInt(size, 10);
    document.body.style.fontSize = reader.fontSize + 'px';
    relayoutKeepingPlace();
}

function changeTheme(theme) {
    setBodyClass(READER_THEMES, theme);
}

function changeLineHeight(lineHeight) {
    setBodyClass(READER_LINE_HEIGHTS, lineHeight);
    relayoutKeepingPlace();
}

function changeTextAlignment(alignment) {
    setBodyClass(READER_ALIGNMENTS, alignment);
    relayoutKeepingPlace();
}

/* After a rotation: the activity hid the page until it is laid out again. */
function resetReaderOnConfigChange(displayWidth, displayHeight, fontSize) {
    reader.fontSize = parseInt(fontSize, 10);
    document.body.style.fontSize = reader.fontSize + 'px';
    // The page learns its new size a moment after the rotation.
    setTimeout(function () {
        relayoutKeepingPlace(parseInt(displayWidth, 10), parseInt(displayHeight, 10));
        callReader('hideReaderProgressBar');
    }, 300);
}

function clearHtml() {
    readerContent().innerHTML = '';
    reader.columns = 1;
    showColumn(0, 0);
}

function onReaderDomReady() {
    var body = document.body;
    var hasTheme = false;
    for (var i = 0; i < READER_THEMES.length; i++) {
        if (body.classList.contains(READER_THEMES[i])) {
            hasTheme = true;
        }
    }
    if (!hasTheme) {
        callReader('setBgColor');
    }
    layoutReader();
    callReader('isDomReady');
}

if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', onReaderDomReady);
} else {
    onReaderDomReady();
}

/*
 * News article script. NewsDetailActivity puts it into the head of the article page, after jQuery
 * (R.raw.jquery_min) and the news stylesheet (R.raw.news). Java calls one function:
 *   toggleNightMode()  - from the Night Mode menu item, as "javascript: toggleNightMode();".
 * No Java bridge is exposed to this page; links are handled by the activity's WebViewClient.
 */

var newsNightMode = false;

/* Switches the article between day and night colours; each call flips the state. */
function toggleNightMode() {
    newsNightMode = !newsNightMode;
    if (newsNightMode) {
        $('html').addClass('night-mode');
    } else {
        $('html').removeClass('night-mode');
    }
    return newsNightMode;
}

/* Fits the cleaned article to the screen once it is parsed. */
$(function () {
    // Fixed sizes copied from the source page would overflow a phone screen; the stylesheet
    // scales images to the width instead.
    $('img').removeAttr('width').removeAttr('height');
    $('div[style], input[style]').css({'max-width': '100%', 'width': ''});
    // Images that failed to load (e.g. missing in a saved copy) are hidden, not shown as broken.
    $('img').on('error', function () {
        $(this).hide();
    });
    // Empty paragraphs left by the cleaning only add gaps.
    $('p').filter(function () {
        return $.trim($(this).text()).length === 0 && $(this).find('img').length === 0;
    }).remove();
});

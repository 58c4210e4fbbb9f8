/*
 * Question page script of the test player (R.raw.assessment). AssessmentQuestionsViewPagerAdapter
 * puts it, after jQuery, into the page it builds for one question:
 *   #group_instruction, #group_text   the group's texts (empty for a plain question)
 *   #question_text                    data-id, data-type, data-number (0-based page index)
 *   #option_text                      the options, by question type:
 *     objective / multichoice  .option[data-id] > .option-count + .option-content; .checked marks a
 *                              choice made earlier
 *     match                    .option[data-id] with a <select multiple> of the match options, and
 *                              an .match-ok-button to save
 *     numerical                an <input type=text> and an .match-ok-button to save
 *   #solution_text                    present only in solution mode, which is read-only
 * Every change of the answer is sent to TestJsInterface.updateUserSelectedOptions(questionNo,
 * questionId, questionType, answersJson), answersJson being a JSON array: the chosen option ids
 * (objective, multichoice), per option row its option id followed by the chosen match options
 * joined by "," (match), or the value typed (numerical). An empty array takes back an answer
 * given before. A tap on a picture calls TestJsInterface.openImageZoomer(src) with its src as
 * written in the page.
 */
(function ($) {

    function bridge() {
        return (typeof TestJsInterface !== 'undefined') ? TestJsInterface : null;
    }

    // whether the player holds an answer for this question (one given on an earlier visit shows
    // as a checked option, a selected match option or a typed value)
    var answered = false;

    function sendAnswers(answers) {
        var q = $('#question_text');
        var js = bridge();
        // taking back an answer that was never given would change nothing, so it is not sent
        if (answers.length === 0 && !answered) {
            return;
        }
        answered = answers.length > 0;
        if (js) {
            js.updateUserSelectedOptions(String(q.attr('data-number')), String(q.attr('data-id')),
                String(q.attr('data-type')), JSON.stringify(answers));
        }
    }

    function markOption(option, on) {
        if (on) {
            option.addClass('checked');
            option.children('.option-count').addClass('bg-green');
        } else {
            option.removeClass('checked');
            option.children('.option-count').removeClass('bg-green');
        }
    }

    function setUpChoice(type) {
        $('#option_text').on('click', '.option', function () {
            var option = $(this);
            var wasChecked = option.hasClass('checked');
            if (type === 'objective') {
                // one choice: a tap on the chosen option takes it back
                $('#option_text .option').each(function () { markOption($(this), false); });
                markOption(option, !wasChecked);
            } else {
                markOption(option, !wasChecked);
            }
            var answers = [];
            $('#option_text .option.checked').each(function () {
                answers.push(String($(this).attr('data-id')));
            });
            sendAnswers(answers);
        });
    }

    function setUpMatch() {
        var button = $('#option_text .match-ok-button');
        $('#option_text').on('change', 'select', function () {
            button.prop('disabled', false);
        });
        button.on('click', function () {
            var answers = [];
            var anyChosen = false;
            $('#option_text .option').each(function () {
                var chosen = $(this).find('select').val() || [];
                if (!Array.isArray(chosen)) {
                    chosen = [chosen];
                }
                if (chosen.length > 0) {
                    anyChosen = true;
                }
                answers.push(String($(this).attr('data-id')) + chosen.join(','));
            });
            sendAnswers(anyChosen ? answers : []);
            button.prop('disabled', true);
        });
    }

    function setUpNumerical() {
        var button = $('#option_text .match-ok-button');
        var input = $('#option_text input[type=text]');
        input.attr('inputmode', 'decimal');
        input.on('input change keyup', function () {
            button.prop('disabled', false);
        });
        button.on('click', function () {
            var value = String(input.val() || '').trim();
            sendAnswers(value.length > 0 ? [value] : []);
            button.prop('disabled', true);
            input.blur();
        });
    }

    function setUpImages() {
        $('body').on('click', 'img', function () {
            var js = bridge();
            var src = $(this).attr('src');
            if (js && src) {
                js.openImageZoomer(src);
            }
        });
    }

    $(function () {
        // a plain question has no group texts
        $('#group_instruction, #group_text').each(function () {
            if (String($(this).html()).trim().length === 0) {
                $(this).hide();
            }
        });
        setUpImages();

        var solutionMode = $('#solution_text').length > 0;
        $('body').toggleClass('solution-mode', solutionMode);
        if (solutionMode) {
            return;
        }
        var type = String($('#question_text').attr('data-type'));
        answered = $('#option_text .option.checked').length > 0
            || $('#option_text option:selected').length > 0
            || $('#option_text input[type=text]').filter(function () {
                return String($(this).val() || '').trim().length > 0;
            }).length > 0;
        if (type === 'objective' || type === 'multichoice') {
            setUpChoice(type);
        } else if (type === 'match') {
            setUpMatch();
        } else if (type === 'numerical') {
            setUpNumerical();
        }
    });
})(jQuery);

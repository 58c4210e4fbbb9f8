/*
 * Shows the assessment instructions in a full-screen dialog that gates the start of a test. The
 * HTML comes from the "ASSESSMENT_INSTRUCTION" argument, or from a built-in list of rules when
 * that string is empty, and a swipe hint is always put in front of it before it is loaded into a
 * WebView. The back key closes the host activity rather than the dialog. Only the button dismisses
 * the dialog, and it also starts AssessmentPlayerFragment's static countDownTimer and syncTimer.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.galridex.learn.reader.R;

public class AssessmentInstructionsDialogFragment extends DialogFragment {
	private String instructionHtml="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);
		
		// Touching outside must not close the dialog, so the only ways out are the button and the
		// back key.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			  @Override
			  public boolean onKey(DialogInterface arg0, int keyCode,
			    KeyEvent event) {
			   // Returning true consumes the back press, so the dialog is not cancelled on its
			   // own; the whole activity finishes instead.
			   if (keyCode == KeyEvent.KEYCODE_BACK) {
				   getActivity().finish();
			    return true;
			   }
			   return false;
			  }
			 });
		final WebView instructionsWebView = (WebView)rootView.findViewById(R.id.assessment_instruction_web_view);
		final Button continueAssessmentButton = (Button)rootView.findViewById(R.id.assessment_instruction_diaog_button);
		
		Bundle args = getArguments();
		if(args.containsKey("ASSESSMENT_INSTRUCTION")){
			instructionHtml = args.getString("ASSESSMENT_INSTRUCTION");
		}
		if(instructionHtml!=null){
		// Only an empty string triggers the default text; a non-empty argument is used as given.
		if(instructionHtml.equals("")){
			instructionHtml = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/>"+
							  "<b>2.</b>You may use rough paper for this test.<br/>"+
					          "<b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/>"+
				              "<b>4.</b>Each question carries 3 marks. <br/>"+
					          "<b>5.</b> 1 mark will be deducted for each negative answer.<br/>"+
				              "<b>6.</b>Click the Start button once you are ready! </div>";
		}}
		// The image path is relative, so it resolves against the android_asset base URL passed to
		// loadDataWithBaseURL below.
		instructionHtml = "<div><center><img src=\"swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>"+instructionHtml;

		WebSettings settings = instructionsWebView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        // Mixed-content mode exists only from API 21, hence the version check; from then on, http
        // and https content may load together in the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setLoadsImagesAutomatically(true);
        instructionsWebView.setLongClickable(false);
        instructionsWebView.loadDataWithBaseURL("file:///android_asset/", instructionHtml, "text/html", "UTF-8", null);

		continueAssessmentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The timers start only here, so time is not counted while the instructions are on
				// screen.
				getDialog().dismiss();
				AssessmentPlayerFragment.countDownTimer.start();
				AssessmentPlayerFragment.syncTimer.start();
			}
		});
		return  rootView;
	}
	@Override
	public void onStart() {
	    // The dialog window exists by onStart, so its layout can be stretched to fill the screen
	    // in both directions here.
	    super.onStart();
	    Dialog dialog = getDialog();
	    if (dialog != null){
	        int width = ViewGroup.LayoutParams.MATCH_PARENT;
	        int height = ViewGroup.LayoutParams.MATCH_PARENT;
	        dialog.getWindow().setLayout(width, height);

	    }
	}
	
}

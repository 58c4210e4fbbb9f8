/*
 * Stand-in for the chat library's io.smooch.ui.ConversationActivity (no registry serves the
 * library), written from its callers: ContactUsFragment and HomeScreenActivity call show(...) to
 * open the chat. There is no chat service here, so the screen only says so. Its view is built in
 * code, so it needs no layout.
 */
package io.smooch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConversationActivity extends Activity {

    public static void show(Context context) {
        Intent intent = new Intent(context, ConversationActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText("The chat service is not available here.");
        setContentView(message);
        setTitle("Chat");
    }
}

/*
 * Runs the contest screen, whose three buttons either open the participation dialog or go on to
 * MainActivity while storing whether the contest should be shown again. The dialog reports a valid
 * name and e-mail through onSubmit. That method posts them with a fixed contest tag to the
 * backend's participate_contest call and covers the screen with a busy overlay until the reply
 * arrives. A JSON reply whose result is "ok" leads to a success dialog, and anything else leads to
 * a failure dialog. Both outcomes store that the contest is not shown again.
 */
package at.ralnelio.aerzteguide.contest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.support.BackendClient;
import at.ralnelio.aerzteguide.support.Prefs;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Implements the dialog's Listener so the dialog can hand back the form data, also once it has
 * recreated itself with the activity as listener.
 */
public class ContestActivity extends Activity implements ContestParticipationDialog.Listener {

    private static final String TAG = "ContestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);

        findViewById(R.id.bt_participate).setOnClickListener(mBtnClickListener);
        findViewById(R.id.bt_remind).setOnClickListener(mBtnClickListener);
        findViewById(R.id.bt_no_remind).setOnClickListener(mBtnClickListener);
    }

    /**
     * Shared by the three buttons and told apart by view id.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_participate:
                    participate();
                    break;
                case R.id.bt_remind:
                    gotoMain(true);
                    break;
                case R.id.bt_no_remind:
                    gotoMain(false);
                    break;
                // Only reached if this listener is set on a view other than the three buttons, and
                // then acts like "don't remind".
                default:
                    gotoMain(false);
            }
        }
    };

    /**
     * The flag is written before MainActivity starts. finish() takes the contest screen off the
     * back stack, so Back from main does not return here.
     */
    private void gotoMain(boolean showAgain) {
        new Prefs().setShowContest(showAgain);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The dialog runs its own checks and calls onSubmit only with a non-empty name, a well-formed
     * e-mail and accepted conditions. It hands them to this activity, also after a recreation.
     */
    private void participate() {
        ContestParticipationDialog.newInstance(this).show(getFragmentManager(), "participation");
    }

    @Override
    public void onSubmit(String name, String email) {
        RequestParams params = new RequestParams();
        params.add("tag", "contest_1");
        params.add("name", name);
        params.add("email", email);

        // The overlay is shown before the request. onSuccess, both onFailure variants and onFinish
        // hide it again; with the loopj handler, onFinish also covers replies no override here
        // handles, such as a JSON array body.
        findViewById(R.id.busy_overlay).setVisibility(View.VISIBLE);
        BackendClient.async().post("participate_contest", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        findViewById(R.id.busy_overlay).setVisibility(View.GONE);
                        // optString gives an empty string when "result" is missing, so a reply
                        // without it counts as a failure.
                        if ("ok".equals(response.optString("result")))
                            showSuccessDialog();
                        else
                            showFailureDialog();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        findViewById(R.id.busy_overlay).setVisibility(View.GONE);
                        showFailureDialog();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        findViewById(R.id.busy_overlay).setVisibility(View.GONE);
                        showFailureDialog();
                    }

                    @Override
                    public void onFinish() {
                        findViewById(R.id.busy_overlay).setVisibility(View.GONE);
                    }
                });
    }

    private void showSuccessDialog() {
        // After a successful entry the contest screen is switched off for later starts.
        new Prefs().setShowContest(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Danke für die Teilnahme! Die Verlosung erfolgt am 8. Juni 2015. Die Gewinner werden per E-Mail verständigt.");
        // The dialog cannot be cancelled, so OK, which goes on to main, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoMain(false);
            }
        });
        builder.create().show();
    }

    private void showFailureDialog() {
        // The flag is cleared here as well. The empty OK handler only closes the dialog, which
        // leaves the user on this screen to try again.
        new Prefs().setShowContest(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Fehler bei der Übertragung. Probieren Sie es bitte noch einmal.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();

    }

}

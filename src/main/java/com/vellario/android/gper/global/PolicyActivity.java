/*
 * Shows the service agreement pages from the API server in a WebView. Language codes starting with
 * "ko" begin at the first of three pages and step through them with the Next button, tracked by
 * step. Other languages get one English page with Next hidden. Links stay inside the WebView, and
 * certificate errors are put to the user.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vellario.android.gper.global.config.AppConstants;

public class PolicyActivity extends Activity
{
    WebView   webView;
    TextView  okButton, nextButton;
    /**
     * Which Korean page is showing; set to 1 in the constructor and only ever advanced to 2.
     */
    int       step;

    public PolicyActivity()
    {
        step  = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        okButton   = (TextView)findViewById(R.id.btn_ok);
        nextButton = (TextView)findViewById(R.id.btn_next);
        webView    = (WebView)findViewById(R.id.web_private);

        okButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        webView.setWebViewClient(new AgreementWebViewClient());
        // The length check keeps substring from throwing on codes shorter than two characters;
        // "ko-KR" yields "ko" and takes this branch.
        if (SessionState.getLanguageCode(this).length() >= 2 && SessionState.getLanguageCode(this).substring(0, 2).equals("ko"))
        {
            webView.loadUrl(AppConstants.API_SERVER_ADDR + "/agreement1.html");
            nextButton.setVisibility(View.VISIBLE);

            nextButton.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Step 1 loads page 2 and advances. Step 2 loads page 3 and hides the button,
                    // so no further click reaches this handler.
                    if (step == 1)
                    {
                        webView.loadUrl(AppConstants.API_SERVER_ADDR + "/agreement2.html");
                        step = 2;
                    }
                    else if (step == 2)
                    {
                        webView.loadUrl(AppConstants.API_SERVER_ADDR + "/agreement3.html");
                        nextButton.setVisibility(View.GONE);
                    }
                }
            });
        }
        else
        {
            webView.loadUrl(AppConstants.API_SERVER_ADDR + "/agreement_en.html");
            nextButton.setVisibility(View.GONE);
        }
    }

    private class AgreementWebViewClient extends WebViewClient
    {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            // The load waits until the user answers: Yes lets it proceed despite the error, No
            // cancels it.
            AlertDialog.Builder alert = new AlertDialog.Builder(PolicyActivity.this);
            alert.setTitle(getString(R.string.Common_Alert));
            alert.setMessage(getString(R.string.gper_string_0168));
            alert.setPositiveButton(getString(R.string.Common_Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.proceed();
                            }
                        })
                .setNegativeButton(getString(R.string.Common_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                    }
                }).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true after loading the URL here keeps every link in this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}

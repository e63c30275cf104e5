/*
 * Shows scanning hints in a WebView filled from an HTML template with localized strings, and opens
 * QRCodeActivity when the user taps the page. onCreate sets the layout and title and renders
 * ScannerIntroTemplate into the WebView. It then adds a touch listener that feeds every event to a
 * GestureDetector, whose single-tap handler starts the scanner.
 */
package de.mirorix.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.templates.TemplateBase;

import net.sourceforge.jtpl.Template;

public class QRCodeHelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        setContentView(R.layout.qrcode_help);
        setActionBarTitle(R.string.qrcode_help_title);

        WebView myWebView = (WebView) findViewById(R.id.qrcodeHelpWebView);
        // The template reads no data, so null is passed as its data argument.
        new ScannerIntroTemplate(QRCodeHelpActivity.this).populateWebView(null, myWebView);
        final GestureDetector tapDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Intent intent = new Intent(QRCodeHelpActivity.this, QRCodeActivity.class);
                QRCodeHelpActivity.this.startActivity(intent);
                return true;
            }
        });
        myWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // Returning false lets the WebView still handle every event, so scrolling keeps
                // working while the detector only observes. The detector needs the full down and
                // up sequence to recognise a single tap.
                return false;
            }
        });
    }

    /**
     * Template subclass whose variables all come from string resources, so the same HTML renders
     * in the device language.
     */
    private class ScannerIntroTemplate extends TemplateBase<String> {

        protected ScannerIntroTemplate(Context context) {
            super(context);
        }

        @Override
        protected String getTemplateFilename() {
            return "scannerIntroTemplate.html";
        }

        /**
         * Binds each template variable to a string resource. The data argument is not read.
         */
        @Override
        protected void assignData(Template template, String data) {
            template.assign("Hinweise", getString(R.string.Hinweise));
            template.assign("Bitte_folgende_Hinweise_beachten",
                    getString(R.string.Bitte_folgende_Hinweise_beachten_));

            template.assign("Licht_1_normal",
                    getString(R.string.Licht_sollte_ausreichend_sein_1_normal_));
            template.assign("Licht_2_bold",
                    getString(R.string.Licht_sollte_ausreichend_sein_2_bold_));
            template.assign("Licht_3_normal",
                    getString(R.string.Licht_sollte_ausreichend_sein_3_normal));
            template.assign("5_15_cm_Abstand",
                    getString(R.string.Abstand_));
            template.assign("zum_QR_Code", getString(R.string.zum_QR_Code));

            template.assign("Stillhalten", getString(R.string.Stillhalten));
            template.assign("Warten", getString(R.string.Warten_));
            template.assign("bis_der_Code_gescannt_wird",
                    getString(R.string.bis_der_Code_gescannt_wird));
        }
    }
}

/*
 * Shows one of two fixed web pages full-screen, chosen by the "path" extra. With no extras or no
 * path, it finishes at once without showing anything.
 */
package pl.brilevio.brilevio.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

public class WebViewActivity extends BaseActivity {

    public final static String PATH_RULES = "http://www.coupons.example/regulamin";
    public final static String PATH_PRIVACY = "http://www.coupons.example/polityka-prywatnosci";
    public final static String EXTRA_PATH = "path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String pathToDisplay = extras == null ? null : extras.getString(EXTRA_PATH);

        if(pathToDisplay == null) {
            finish();
        }else {
            WebView webView = new WebView(getApplicationContext());

            // AbsoluteLayout parameters at position 0,0, sized MATCH_PARENT, so the WebView fills
            // the window.
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.MATCH_PARENT,
                    AbsoluteLayout.LayoutParams.MATCH_PARENT,
                    0, 0);
            webView.setLayoutParams(layoutParams);
            setContentView(webView);

            // Only the two constant addresses are ever loaded; any other string leaves the WebView
            // empty, so the extra works as a selector, not as a free address.
            if(pathToDisplay.equals(PATH_RULES)){
                webView.loadUrl(PATH_RULES);
            } else if(pathToDisplay.equals(PATH_PRIVACY)) {
                webView.loadUrl(PATH_PRIVACY);
            }
        }
    }

}

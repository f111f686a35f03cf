/*
 * Shows a warranty web page in a WebView and drives it for TV remote use, in one of two modes
 * chosen by intent extras read in onCreate. Each finished page load gets focus-highlight CSS and
 * OK-key handling, then either the activation layout (with timed re-injection and serial prefill)
 * or, for a lookup, timed attempts to fill and submit the query. The attempts are posted with
 * delays, and the shared injectGeneration counter lets a newer page load, a successful submit or
 * onDestroy turn every pending attempt into a no-op. Back navigation walks WebView history before
 * closing the activity.
 */
package vn.talnevan.store.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import vn.talnevan.store.R

/**
 * Opens the WordPress warranty page in a WebView, optionally pre-filling the lookup query and
 * submitting the form (same check flow as the website).
 *
 * Optional activation flow ([EXTRA_ACTIVATION_FLOW]): inject CSS on the WordPress page so only
 * the Elementor column used by the activation form remains visible; prefill serial from
 * [EXTRA_ACTIVATION_SERIAL] and scroll to the form block.
 */
class WarrantyWebLookupActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Lookup text to fill and submit; it is cleared after the check button is clicked, so later
     * page loads no longer schedule form injection.
     */
    private var fillQuery: String = ""
    private var activationFlow: Boolean = false
    /**
     * Serial to prefill on the activation form; empty means no prefill is attempted.
     */
    private var activationSerial: String = ""
    /**
     * Token for delayed injections: each batch captures the value it set, and any later increment
     * makes that batch's pending runnables skip their work.
     */
    private var injectGeneration: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warranty_web_lookup)
        webView = findViewById(R.id.warranty_web_view)
        val back: View = findViewById(R.id.warranty_web_back)
        back.setOnClickListener { finish() }

        // Extras are trimmed, and a missing extra becomes an empty string, so the empty checks
        // later treat "absent" and "blank" the same way.
        fillQuery = intent.getStringExtra(EXTRA_FILL_AND_SUBMIT)?.trim().orEmpty()
        activationFlow = intent.getBooleanExtra(EXTRA_ACTIVATION_FLOW, false)
        activationSerial = intent.getStringExtra(EXTRA_ACTIVATION_SERIAL)?.trim().orEmpty()
        // A missing or blank URL extra falls back to DEFAULT_WARRANTY_PAGE.
        val url = intent.getStringExtra(EXTRA_PAGE_URL)?.trim().orEmpty()
            .ifEmpty { DEFAULT_WARRANTY_PAGE }

        // setFocusedByDefault exists only from API 26, so older devices keep the layout's default
        // focus order in the activation flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activationFlow) {
            webView.setFocusedByDefault(true)
            back.setFocusedByDefault(false)
        }

        // JavaScript must be enabled, because every step of both flows runs through
        // evaluateJavascript; DOM storage is enabled for page scripts that rely on it.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        webView.webViewClient = object : WebViewClient() {
            // Runs on every finished load, including the result page after a submit, so each
            // injected script checks its own markers before adding styles or listeners again.
            override fun onPageFinished(view: WebView, url: String) {
                injectTvFocusStyles(view)
                if (activationFlow) {
                    injectActivationPageLayout(view)
                    scheduleActivationPostLoadChrome(view)
                    scheduleWebViewTvFocusOnce(view)
                } else {
                    scheduleFormInject(view)
                }
            }

            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = false
        }

        // The system back action steps through page history first; the on-screen back button (set
        // above) closes the activity directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        webView.loadUrl(url)
    }

    /**
     * When the window regains focus in the activation flow, the WebView takes focus back after a
     * short delay; the isInitialized check guards a call that arrives before onCreate has assigned
     * webView.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && activationFlow && ::webView.isInitialized && !isFinishing) {
            webView.postDelayed({
                if (!isFinishing) webView.requestFocus()
            }, 120L)
        }
    }

    /**
     * TV remote / D-pad: focus-highlight CSS for form controls, plus JS so that the first OK on a
     * text field only focuses it without opening the IME. Also records form submission.
     */
    private fun injectTvFocusStyles(wv: WebView) {
        // Safe to call repeatedly: the style element is looked up by id, and each listener group
        // is guarded by a window flag. These flags live in the page's JavaScript globals, so they
        // reset with each new document. The first OK or click on a text-like field only arms it,
        // briefly made read-only and refocused, so the keyboard does not open; the next one goes
        // through. Submit events and submit-button clicks set
        // window.__talnevanActivationSubmitted, which the activation layout reads.
        wv.evaluateJavascript(
            """
            (function() {
              try {
                var id = 'talnevan-tv-focus-style';
                if (!document.getElementById(id)) {
                  var st = document.createElement('style');
                  st.id = id;
                  st.textContent =
                    'input,select,textarea,button{-webkit-tap-highlight-color:transparent;}' +
                    'input:focus,input:focus-visible,' +
                    'select:focus,select:focus-visible,' +
                    'textarea:focus,textarea:focus-visible,' +
                    'button:focus,button:focus-visible{' +
                    'outline:3px solid #FFCC00!important;outline-offset:3px!important;' +
                    'box-shadow:0 0 0 2px rgba(255,204,0,0.4)!important;z-index:2;position:relative;}' +
                    'select{' +
                    'min-height:52px!important;min-width:48px!important;padding:12px 14px!important;' +
                    'font-size:17px!important;line-height:1.3!important;width:100%;max-width:100%;' +
                    'box-sizing:border-box!important;margin:10px 0!important;border-radius:6px!important;' +
                    'background:#fff!important;color:#1a1a1a!important;border:1px solid #bdbdbd!important;}' +
                    'select option{font-size:17px!important;padding:8px!important;}' +
                    'input[type=number]::-webkit-outer-spin-button,' +
                    'input[type=number]::-webkit-inner-spin-button{' +
                    '-webkit-appearance:none!important;margin:0!important;}' +
                    'input[type=number]{-moz-appearance:textfield!important;appearance:textfield!important;}';
                  (document.head || document.documentElement).appendChild(st);
                }
                var tel = document.querySelector('input[name="tel"]');
                if (tel && tel.type === 'number' && !tel.getAttribute('data-talnevan-tv-tel')) {
                  tel.setAttribute('data-talnevan-tv-tel', '1');
                  tel.type = 'text';
                  tel.setAttribute('inputmode', 'numeric');
                  tel.setAttribute('autocomplete', 'tel');
                }
                if (!window.__talnevanTvSecondOkIme) {
                  window.__talnevanTvSecondOkIme = true;
                  var isEditableTextLike = function(el) {
                    if (!el || !el.tagName) return false;
                    var tag = (el.tagName || '').toLowerCase();
                    if (tag === 'textarea') return true;
                    if (tag !== 'input') return false;
                    var type = (el.type || 'text').toLowerCase();
                    return ['button','submit','reset','checkbox','radio','file','image','range','color','date','datetime-local','month','time','week'].indexOf(type) < 0;
                  };
                  var markFields = function() {
                    var list = document.querySelectorAll('input,textarea,select');
                    for (var i = 0; i < list.length; i++) {
                      var el = list[i];
                      if (!el.getAttribute('data-talnevan-armed')) {
                        el.setAttribute('data-talnevan-armed', '0');
                      }
                    }
                  };
                  markFields();
                  document.addEventListener('click', function(ev) {
                    var t = ev.target;
                    if (!t || !t.matches || !t.matches('input,textarea,select')) return;
                    if (!isEditableTextLike(t)) return;
                    var armed = t.getAttribute('data-talnevan-armed') === '1';
                    if (!armed) {
                      t.setAttribute('data-talnevan-armed', '1');
                      var wasReadonly = !!t.readOnly;
                      try { t.readOnly = true; } catch (e0) {}
                      try { t.blur(); } catch (e1) {}
                      try { t.focus(); } catch (e2) {}
                      setTimeout(function() {
                        try { t.readOnly = wasReadonly; } catch (e3) {}
                      }, 40);
                      ev.preventDefault();
                      ev.stopPropagation();
                    }
                  }, true);
                  document.addEventListener('keydown', function(ev) {
                    var t = ev.target;
                    if (!t || !isEditableTextLike(t)) return;
                    var key = ev.key || '';
                    var keyCode = ev.keyCode || 0;
                    var isOk = key === 'Enter' || keyCode === 13 || keyCode === 66;
                    if (!isOk) return;
                    var armed = t.getAttribute('data-talnevan-armed') === '1';
                    if (!armed) {
                      t.setAttribute('data-talnevan-armed', '1');
                      ev.preventDefault();
                      ev.stopPropagation();
                    }
                  }, true);
                }
                if (!window.__talnevanTvFocusinScroll) {
                  window.__talnevanTvFocusinScroll = true;
                  document.addEventListener('focusin', function(ev) {
                    var t = ev.target;
                    if (!t || !t.matches) return;
                    try {
                      if (t.matches('input,select,textarea')) {
                        t.scrollIntoView({block: 'center', inline: 'nearest'});
                      }
                    } catch (e0) {}
                  }, true);
                }
                if (!window.__talnevanTvResetArmedOnSubmit) {
                  window.__talnevanTvResetArmedOnSubmit = true;
                  document.addEventListener('submit', function() {
                    window.__talnevanActivationSubmitted = true;
                  }, true);
                  document.addEventListener('click', function(ev) {
                    var t = ev.target;
                    if (!t || !t.matches) return;
                    if (t.matches('input[type="submit"],button[type="submit"],button[name="submit"]')) {
                      window.__talnevanActivationSubmitted = true;
                    }
                  }, true);
                }
              } catch (e) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Hides site header, footer, sidebars and popups, plus every top-level Elementor column except
     * the one holding the activation form, and enlarges that form's fields. It scrolls to the
     * column, or to the form by id if the column is missing, only while the current document has
     * no recorded submit, so repeated runs do not pull the view away from a result.
     */
    private fun injectActivationPageLayout(wv: WebView) {
        // Returns immediately outside the activation flow.
        if (!activationFlow) return
        wv.evaluateJavascript(
            """
            (function() {
              try {
                var id = 'talnevan-activation-layout-style';
                if (!document.getElementById(id)) {
                  var st = document.createElement('style');
                  st.id = id;
                  st.textContent =
                    'html,body{margin:0!important;padding:0!important;background:#f5f5f5!important;overflow-x:hidden!important;}' +
                    '#wpadminbar,header,[role=banner],footer,[role=contentinfo],' +
                    '.site-header,.site-footer,#masthead,#colophon,.widget-area,.sidebar,' +
                    '.elementor-location-header,.elementor-location-footer,.site-navigation,' +
                    '.elementor-location-popup,.eael-header{display:none!important;}' +
                    '.elementor-top-column:not(.elementor-element-0af47bd){display:none!important;}' +
                    '.elementor-element-0af47bd{display:block!important;width:100%!important;max-width:42rem!important;' +
                    'margin:0 auto!important;padding:12px 16px 40px!important;box-sizing:border-box!important;}' +
                    '#active-warranty-form input[type=text],#active-warranty-form input[type=number],' +
                    '#active-warranty-form input:not([type]){min-height:48px!important;padding:10px 14px!important;' +
                    'font-size:16px!important;width:100%!important;box-sizing:border-box!important;' +
                    'margin:8px 0!important;border-radius:6px!important;}' +
                    '#active-warranty-form select[name=provinces],#active-warranty-form select[name=products],' +
                    '#active-warranty-form select{min-height:54px!important;padding:14px 16px!important;' +
                    'font-size:17px!important;width:100%!important;box-sizing:border-box!important;' +
                    'margin:12px 0!important;border-radius:8px!important;background:#fff!important;' +
                    'color:#1a1a1a!important;border:2px solid #bdbdbd!important;}' +
                    '#active-warranty-form input[type=submit]{min-height:54px!important;margin-top:20px!important;' +
                    'padding:14px 28px!important;font-size:18px!important;font-weight:700!important;}' +
                    '#active-warranty-form{padding-bottom:min(32vh,220px)!important;}';
                  (document.head || document.documentElement).appendChild(st);
                }
                var submitted = window.__talnevanActivationSubmitted === true;
                var col = document.querySelector('.elementor-element-0af47bd');
                if (!submitted) {
                  if (col) {
                    try { window.scrollTo(0, 0); } catch (e1) {}
                    try { col.scrollIntoView({block:'start', inline:'nearest'}); } catch (e2) { try { col.scrollIntoView(true); } catch (e3) {} }
                  } else {
                    var f = document.getElementById('active-warranty-form');
                    if (f) {
                      try { window.scrollTo(0, 0); } catch (e4) {}
                      try { f.scrollIntoView({block:'start'}); } catch (e5) {}
                    }
                  }
                }
              } catch (e) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    /** Re-apply CSS + scroll after the page may resize Elementor (timed: before user has submitted). */
    private fun scheduleActivationPostLoadChrome(view: WebView) {
        // Incrementing here cancels any batch still pending from an earlier page load; only this
        // load's four runnables stay live.
        val gen = ++injectGeneration
        // The four delays re-apply styles, layout and the serial while the page may still be
        // resizing, for example 200 ms after load and again at 2600 ms.
        longArrayOf(200L, 550L, 1200L, 2600L).forEach { delay ->
            view.postDelayed({
                // Each run re-checks both the activity state and the generation, because a later
                // load or onDestroy may have happened during the delay.
                if (!isFinishing && gen == injectGeneration) {
                    injectTvFocusStyles(view)
                    injectActivationPageLayout(view)
                    // The serial is filled on every timed pass, so a field rendered late still
                    // receives it.
                    if (activationSerial.isNotEmpty()) {
                        injectActivationSerial(view, activationSerial)
                    }
                }
            }, delay)
        }
    }

    /** Give the WebView OS focus a beat after layout stops moving. */
    private fun scheduleWebViewTvFocusOnce(view: WebView) {
        // This single delayed focus request is not tied to injectGeneration, so every finished
        // load in the activation flow posts one.
        view.postDelayed({
            if (!isFinishing && activationFlow) webView.requestFocus()
        }, 380L)
    }

    /**
     * JSONObject.quote turns the serial into a quoted, escaped literal, so a value such as AB"1
     * becomes "AB\"1" inside the script and cannot end the string early.
     */
    private fun injectActivationSerial(wv: WebView, raw: String) {
        // Tries the name attribute, then the id, then placeholders containing either casing of the
        // word, and uses the first match. Nothing happens if no field matches or the serial is
        // empty. Firing input and change with bubbling lets the page's own listeners see the new
        // value.
        wv.evaluateJavascript(
            """
            (function() {
              try {
                var s = ${JSONObject.quote(raw)};
                var inp = document.querySelector('input[name="serial"]')
                  || document.querySelector('input#serial')
                  || document.querySelector('input[placeholder*="Serial"]')
                  || document.querySelector('input[placeholder*="serial"]');
                if (!inp || !s) return;
                inp.value = s;
                ['input','change'].forEach(function(ev) {
                  inp.dispatchEvent(new Event(ev, { bubbles: true }));
                });
              } catch (e) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Used only outside the activation flow.
     */
    private fun scheduleFormInject(view: WebView) {
        // With no query, nothing is scheduled and the generation is left unchanged.
        if (fillQuery.isEmpty()) return
        val gen = ++injectGeneration
        // Three attempts at 450, 1400 and 2800 ms give the form time to render; a successful click
        // bumps the generation, so the remaining attempts do nothing.
        longArrayOf(450L, 1400L, 2800L).forEach { delay ->
            view.postDelayed({
                if (!isFinishing && gen == injectGeneration) {
                    injectForm(view, fillQuery)
                }
            }, delay)
        }
    }

    /**
     * The field is picked by the first matching selector: serial and phone placeholders first,
     * then any text input as a last resort. After setting the value, it fires input, change, keyup
     * and blur. The button is found by its exact value or, failing that, by the first button whose
     * value or text contains the label. The script returns true only when it clicks; otherwise its
     * result is undefined, which the callback receives as "null", so later attempts still run.
     */
    private fun injectForm(wv: WebView, raw: String) {
        wv.evaluateJavascript(
            """
            (function() {
              try {
                var q = ${JSONObject.quote(raw)};
                var inp = document.querySelector('input[placeholder*="serial"]')
                  || document.querySelector('input[placeholder*="Serial"]')
                  || document.querySelector('input[placeholder*="Nhập mã"]')
                  || document.querySelector('input[placeholder*="điện thoại"]')
                  || document.querySelector('input[placeholder*="Điện thoại"]')
                  || document.querySelector('input[type="text"]');
                if (inp) {
                  inp.focus();
                  inp.value = q;
                  ['input','change','keyup','blur'].forEach(function(ev) {
                    inp.dispatchEvent(new Event(ev, { bubbles: true }));
                  });
                }
                var btn = document.querySelector('input[type="button"][value="Kiểm tra"]')
                  || document.querySelector('input[type="submit"][value="Kiểm tra"]');
                if (!btn) {
                  var all = document.querySelectorAll('input[type="button"], button, input[type="submit"]');
                  for (var i = 0; i < all.length; i++) {
                    var t = (all[i].value || all[i].textContent || '').trim();
                    if (t === 'Kiểm tra' || t.indexOf('Kiểm tra') >= 0) { btn = all[i]; break; }
                  }
                }
                if (btn) { btn.click(); return true; }
              } catch (e) {}
            })();
            """.trimIndent(),
        ) { clicked ->
            // The query is submitted once: after the click, the remaining timed attempts and later
            // loads (the result page) leave the form alone.
            if (clicked == "true") {
                // Clearing the query stops scheduleFormInject from starting a new batch when the
                // result page finishes loading.
                fillQuery = ""
                // Cancels the attempts from this batch that are still pending.
                injectGeneration++
            }
        }
    }

    /**
     * Bumping the generation first turns any still-posted injection runnable into a no-op before
     * the WebView is torn down.
     */
    override fun onDestroy() {
        injectGeneration++
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The WebView is detached from its parent before destroy(), so no view hierarchy keeps a
        // destroyed WebView.
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Keys for the intent extras that onCreate reads; callers set these to choose the page,
         * the lookup query or the activation flow.
         */
        const val EXTRA_PAGE_URL = "warranty_web_url"
        const val EXTRA_FILL_AND_SUBMIT = "warranty_fill_query"
        const val EXTRA_ACTIVATION_FLOW = "warranty_activation_flow"
        const val EXTRA_ACTIVATION_SERIAL = "warranty_activation_serial"
        /**
         * A JVM system property with this name can replace the built-in default page, but only
         * when the URL extra is absent or blank.
         */
        val DEFAULT_WARRANTY_PAGE: String = System.getProperty("talnevan.warranty.page", "https://store.example/tra-cuu-bao-hanh/")
    }
}

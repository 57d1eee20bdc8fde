/*
 * Holds JavaScript source strings for the embedded WebView; the Kotlin code only builds text, and
 * none of it runs on the Kotlin side. MIC_PERMISSION_STUB and FLEX_FIX are fixed constants, while
 * authLostWatch and contentReady splice the caller's string verbatim into their body, so that
 * string must be valid JavaScript statements. CHAT_SCROLL_FIX sets 100% height on html, body and
 * #root, then walks at most 12 levels of tallest children until an overflow-y of auto or scroll,
 * swallowing any error. authLostWatch reports at most three times before clearing its 1.5s
 * interval; contentReady signals once, after 350ms without mutations, by 2s after first content,
 * or at 6s.
 */
package com.dorritix.shared.webview

/**
 * JavaScript snippets for the embedded ARI WebView.
 */
object EmbeddedWebViewJs {

    /**
     * Wraps navigator.permissions.query, bound to its original object so forwarded calls keep
     * their receiver. A descriptor named 'microphone' resolves at once to a plain object with
     * state 'granted' and a null onchange, without calling the original. Any other descriptor,
     * including null or undefined, goes to the original query. If permissions or query is missing,
     * origQuery is falsy and nothing is replaced.
     */
    val MIC_PERMISSION_STUB = """
        (function(){
          var origQuery=navigator.permissions&&navigator.permissions.query&&navigator.permissions.query.bind(navigator.permissions);
          if(origQuery){
            navigator.permissions.query=function(desc){
              if(desc&&desc.name==='microphone'){
                return Promise.resolve({state:'granted',onchange:null});
              }
              return origQuery(desc);
            };
          }
        })();
    """.trimIndent()

    /**
     * Targets the element whose data-testid is bot-ui-region and acts only when its computed
     * max-height is '0px' or 'none'. In that case it sets an inline max-height of 60% of
     * innerHeight, rounded: innerHeight 800 gives '480px', while innerHeight 0 leaves the element
     * untouched. Mutations under body and resize events only call schedule, and the queued flag
     * drops further calls until fix clears it, so a burst costs one run per animation frame (or
     * per zero timeout without requestAnimationFrame). window.__ariFlexFix makes any later
     * injection return before it adds another observer.
     */
    val FLEX_FIX = """
        (function(){
          if (window.__ariFlexFix) return;
          window.__ariFlexFix = true;
          var queued = false;
          function fix(){
            queued = false;
            var region = document.querySelector('[data-testid="bot-ui-region"]');
            if(region){
              var cs = window.getComputedStyle(region);
              if(cs.maxHeight === '0px' || cs.maxHeight === 'none'){
                var vh60 = Math.round(window.innerHeight * 0.6);
                if(vh60 > 0) region.style.maxHeight = vh60 + 'px';
              }
            }
          }
          // Coalesce to one run per frame. The observer stays connected so the fix still reapplies
          // if the SPA rebuilds the region, but a streaming chat no longer forces a style
          // recalculation on every token it appends.
          function schedule(){
            if(queued) return;
            queued = true;
            (window.requestAnimationFrame || window.setTimeout)(fix, 0);
          }
          new MutationObserver(schedule).observe(
            document.body || document.documentElement,
            {childList:true, subtree:true}
          );
          window.addEventListener('resize', schedule);
          fix();
        })();
    """.trimIndent()

    // ================= CHAT SCROLL FIX =================
    // Forces a bounded full-height chain from #root down to the chat's scroll region so the
    // message list renders and scrolls. Safe to re-run.
    val CHAT_SCROLL_FIX = """
        (function(){
          try{
            var root=document.getElementById('root');
            if(!root) return;
            document.documentElement.style.height='100%';
            document.body.style.height='100%';
            root.style.height='100%';
            // Find the chat container; fall back to #root's tallest child.
            var c=document.querySelector('[class*="chat-container"]');
            if(!c){
              var best=null,m=-1;
              for(var i=0;i<root.children.length;i++){var h=root.children[i].getBoundingClientRect().height; if(h>m){m=h; best=root.children[i];}}
              c=best;
            }
            // Walk down the tallest-child chain, forcing each to fill height, until we reach the
            // scroll region (overflow-y auto/scroll) - which then has a bounded height.
            var el=c;
            for(var g=0; el && g<12; g++){
              el.style.height='100%'; el.style.minHeight='0';
              var oy=getComputedStyle(el).overflowY;
              if(oy==='auto'||oy==='scroll') break;
              var next=null,mx=-1;
              for(var j=0;j<el.children.length;j++){var b=el.children[j].getBoundingClientRect().height; if(b>mx){mx=b; next=el.children[j];}}
              el=next;
            }
          }catch(e){}
        })();
    """.trimIndent()

    // ================= AUTH DETECTION =================
    // Watches the SPA route on load and every 1.5s. While it sits on a login/sign-in route,
    // [reportAuthLost] is run, at most three times; after that the interval stops.
    fun authLostWatch(reportAuthLost: String) = """
        (function(){
          if (window.__ariAuthWatch) return;
          window.__ariAuthWatch = true;
          var reports = 0;
          var timer = null;
          function onLoginRoute(){
            var p = (location.pathname || '').toLowerCase();
            return p.indexOf('login') >= 0 || p.indexOf('signin') >= 0 || p.indexOf('sign-in') >= 0;
          }
          function check(){
            // Stop the timer at the cap, not just the reporting: it used to keep waking the
            // renderer every 1.5s for the rest of the session with nothing left to do.
            if (reports >= 3) { if (timer) { clearInterval(timer); timer = null; } return; }
            if (onLoginRoute()) {
              reports++;
              $reportAuthLost
            }
          }
          timer = setInterval(check, 1500);
          check();
        })();
    """.trimIndent()

    // ================= CONTENT-READY SIGNAL (loading screen) =================
    // Runs [signalReady] once, after ARI has rendered meaningful UI (an input/message/control,
    // or substantial text) and the DOM has settled (no mutation for 350ms), capped at 2s after
    // first content. Also fires at 6s in case detection never matches.
    fun contentReady(signalReady: String) = """
        (function(){
          var signaled = false, stableTimer = null, capSet = false;
          function signal(){
            if(signaled) return;
            signaled = true;
            if(stableTimer) clearTimeout(stableTimer);
            $signalReady
          }
          function hasContent(){
            var root = document.getElementById('root');
            if(!root) return false;
            if(root.querySelector('input,textarea,[contenteditable]')) return true;
            var els = root.querySelectorAll('[class*=message],[class*=Message],[class*=chat],[class*=Chat],[class*=control],[class*=Control],[class*=bubble],[class*=Bubble],[class*=setting],[class*=Setting],[class*=skill],[class*=Skill],[class*=switch],[class*=Switch],[class*=toggle],[class*=Toggle],[class*=slider],[class*=Slider]');
            if(els.length > 0) return true;
            if(root.innerText && root.innerText.length > 50) return true;
            return false;
          }
          // Signal only once content exists AND the DOM has settled (no mutations for 350ms). This
          // rides out the SPA's intermediate route renders on a full page load so they don't flash
          // into view before the final screen. Hard cap 2s after first content so live pages still
          // open promptly.
          function schedule(){
            if(signaled || !hasContent()) return;
            if(!capSet){ capSet = true; setTimeout(signal, 2000); }
            if(stableTimer) clearTimeout(stableTimer);
            stableTimer = setTimeout(signal, 350);
          }
          var obs = new MutationObserver(schedule);
          obs.observe(document.body||document.documentElement, {childList:true, subtree:true});
          schedule();
          setTimeout(signal, 6000);
        })();
    """.trimIndent()
}

/*
 * Walks the payment dialog that PlatformPay opens after a quick login: choosing a pay method,
 * submitting to a billing page in a WebView, and the finish screen that reports the outcome. A
 * page is played by fetching its loaded url without following redirects and handing the redirect
 * target to the WebView's client, as a browser would. Each order gets a new number from a counter
 * shared by the class. Results reach the game as Unity lines, and the SDK logs its own under NB.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.almevia.GameTest;
import com.almevia.MyPlatform;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

public class PayTest extends GameTest {

    /**
     * %d takes the order number, so order ids are o0, o1 and so on in the order tests run.
     */
    private static final String PAY = "{\"callback\":\"Obj:Paid\",\"otherParams\":{\"order_id\":\"o%d\","
            + "\"server_id\":\"s1\",\"product_id\":\"gem60\",\"product_name\":\"60氪晶\",\"order_money\":6}}";
    private static int sOrders = 0;

    @Before
    public void loggedInAndOrdered() throws Exception {
        quickLogin();
        MyPlatform.PlatformPay(String.format(PAY, sOrders++));
        // The dialog is built on the main looper after the call, so the test waits for its submit
        // button.
        waitFor(() -> view("nbpay_submit") != null);
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /**
     * The radio lives in each row's view and is looked up by resource name.
     */
    private RadioButton radio(int row) {
        return ((ListView) view("pay_method")).getChildAt(row).findViewById(
                activity.getResources().getIdentifier("pay_method_radio", "id", activity.getPackageName()));
    }

    private void choose(int row) {
        ListView methods = view("pay_method");
        // row serves as both the position and the id. The wait covers the check being applied on
        // the looper.
        methods.performItemClick(methods.getChildAt(row), row, row);
        waitFor(() -> radio(row).isChecked());
    }

    private WebView payPage() {
        WebView page = view("nbpay_webview");
        assertTrue(page.isShown());
        return page;
    }

    /** Plays the pay page: asks the billing server for it and hands its redirect to the page's client. */
    private void playPage(WebView page) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location can be read. That target is what
        // the page would load next.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        finishPage(page, conn.getHeaderField("Location"));
    }

    private void finishPage(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        waitFor(() -> view("nbpay_finish_title") != null);
    }

    @Test
    public void orderShowsPayDialog() throws Exception {
        assertEquals("60氪晶", text("nbpay_goods_name"));
        assertEquals("6.00元", text("nbpay_amount"));
        ListView methods = view("pay_method");
        // Three methods are listed with the first checked. Choosing another clears it, so only one
        // is checked at a time.
        assertEquals(3, methods.getCount());
        assertTrue(radio(0).isChecked());
        choose(2);
        assertFalse(radio(0).isChecked());
        // a second pay while this one is open starts nothing
        MyPlatform.PlatformPay(String.format(PAY, sOrders++));
        waitFor(() -> true);
        assertTrue(logs("NB").contains("支付进行中，忽略：s1_o" + (sOrders - 1)));
    }

    @Test
    public void alipayFailsThenSucceeds() throws Exception {
        click("nbpay_submit", () -> view("nbpay_webview") != null);
        WebView page = payPage();
        // The goods name is UTF-8 url-encoded for both name and description. order_money 6 appears
        // as order_amount 600, and the dialog shows it as 6.00.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().matches(
                "https://pay\\.example/pf/alipay-new/\\?sdk_order_id=SDK\\d+&goods_name=60%E6%B0%AA%E6%99%B6"
                        + "&goods_desc=60%E6%B0%AA%E6%99%B6&order_amount=600"));
        playPage(page);
        assertEquals("充值失败", text("nbpay_finish_title"));
        assertEquals("仍有问题，请联系客服", text("nbpay_finish_extra"));
        // A failed payment does not call the game, which still has only the login line.
        assertEquals(1, logs("Unity").size());
        click("nbpay_finish_btn", () -> view("pay_method") != null);
        click("nbpay_submit", () -> view("nbpay_webview") != null);
        // A redirect to the result path ending in success marks the order paid and calls the game
        // back with code 1.
        finishPage(payPage(), "https://pay.example/pf/result/belsano_e9jGvY8C_success");
        assertEquals("充值成功", text("nbpay_finish_title"));
        assertEquals("Obj.Paid {\"code\":1,\"msg\":\"success\"}", logs("Unity").get(1));
    }

    @Test
    public void weixinPayAndOrderInfoFailure() throws Exception {
        choose(1);
        click("nbpay_submit", () -> view("nbpay_webview") != null);
        WebView page = payPage();
        assertTrue(shadowOf(page).getLastLoadedUrl().matches("https://pay\\.example/pf/weixin/pay\\?sdk_order_id=SDK\\d+"));
        playPage(page);
        assertEquals("充值失败", text("nbpay_finish_title"));
        click("nbpay_finish_btn", () -> view("pay_method") != null);
        choose(1);
        // With the server down, submitting gives the failed-order toast. No page is found, and the
        // failure title is still found.
        SdkServer.stop();
        try {
            click("nbpay_submit", () -> "下单失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            SdkServer.start();
        }
        assertNull(view("nbpay_webview"));
        assertEquals("充值失败", text("nbpay_finish_title"));
    }

    @Test
    public void closingChargesNothing() throws Exception {
        click("nbpay_submit", () -> view("nbpay_webview") != null);
        click("nbpay_webview_close", () -> view("nbpay_webview") == null);
        // Closing the page reports no result, so the last NB line, if any, must not be a pay
        // result.
        assertTrue(logs("NB").isEmpty() || !logs("NB").get(logs("NB").size() - 1).startsWith("支付结果"));
        choose(2);
        // The third method ends the dialog at submit with no page and logs a result line with 302.
        // Closing a new pay dialog logs one with 306, and neither reaches the game.
        click("nbpay_submit", () -> view("pay_method") == null);
        assertTrue(logs("NB").get(logs("NB").size() - 1).startsWith("支付结果：302 "));
        MyPlatform.PlatformPay(String.format(PAY, sOrders++));
        waitFor(() -> view("nbpay_close") != null);
        click("nbpay_close", () -> view("pay_method") == null);
        assertTrue(logs("NB").get(logs("NB").size() - 1).startsWith("支付结果：306 "));
        assertEquals(1, logs("Unity").size());
    }
}

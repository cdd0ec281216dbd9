/*
 * Exercises the products tab of MainActivity and the product details screen against the server
 * started in setUp. The list loads one product type, and a switch flips between types. A tapped
 * row opens ProductDetailsActivity with that row's data, and a refused request shows the server's
 * reply as a toast. Claiming a product is checked against the FIMOs the user holds on the server.
 * The helpers open the tab, lay out the list and tap its first row, and firstRow must lay the list
 * out before any row can be read.
 */
package com.pririvia.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.pririvia.Fixtures;
import com.pririvia.R;
import com.pririvia.activities.MainActivity;
import com.pririvia.activities.ProductDetailsActivity;
import com.pririvia.commons.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {
    Application app;
    /**
     * Set by openProducts, so it is valid only after that call; the switch test reads the type
     * switch from it.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixtures.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private RecyclerView openProducts() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonProducts).performClick();
        // Commits the fragment change at once, so the list view is already in the layout when it
        // is looked up on the next line.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.findViewById(R.id.recyclerViewProducts);
    }

    private View firstRow(RecyclerView list) {
        // A RecyclerView has no size until measured and laid out, and until then
        // findViewHolderForAdapterPosition gives null. The 480 by 2000 pixel layout gives position
        // 0 a bound holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private String rowText(RecyclerView list, int id) {
        return ((TextView) firstRow(list).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent tapFirstProduct(RecyclerView list) throws Exception {
        // The adapter is set only once the products have arrived, so a tap before that would find
        // no row.
        Fixtures.waitFor(() -> list.getAdapter() != null);
        firstRow(list).performClick();
        // Returns the intent the row click started, as recorded by the shadow application.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsTypeOneThenSwitchesTypesAndOpensDetails() throws Exception {
        Fixtures.login(app, "5553001", true);
        RecyclerView list = openProducts();
        Fixtures.waitFor(() -> list.getAdapter() != null);
        // Three products of the unchecked switch's type come back from the server.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Coffee Voucher", rowText(list, R.id.textViewProductName));
        assertEquals("One free coffee at a partner cafe.", rowText(list, R.id.textViewProductDescription));
        assertEquals("10 FIMOs", rowText(list, R.id.textViewProductPrice));

        Switch type = main.findViewById(R.id.switchButtonType);
        // Checking the switch loads the other type, whose first row is the water bottle.
        // Unchecking it brings the voucher back, so the switch must work both ways.
        type.setChecked(true);
        Fixtures.waitFor(() -> rowText(list, R.id.textViewProductName).equals("Water Bottle"));
        type.setChecked(false);
        Fixtures.waitFor(() -> rowText(list, R.id.textViewProductName).equals("Coffee Voucher"));

        assertEquals(ProductDetailsActivity.class.getName(), tapFirstProduct(list).getComponent().getClassName());
    }

    @Test
    public void refusedRequestIsToastedRaw() throws Exception {
        Fixtures.login(app, "5553003", true);
        // Replaces the valid token with one the server refuses, so the product request fails.
        new Session(app).setUserToken("expired");
        openProducts();
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's JSON body exactly as received, not a message of the app's
        // own.
        assertEquals("{\"msg\":\"Unauthorized\"}", ShadowToast.getTextOfLatestToast());
    }

    /** Opened from the row tap, so the extras are the adapter's. */
    @Test
    public void claimSpendsServerFimosOrShowsRefusal() throws Exception {
        String token = Fixtures.login(app, "5553002", true);
        // The details screen is set up from the intent the row click started, not from a fresh
        // intent.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                tapFirstProduct(openProducts())).setup().get();
        assertEquals("Coffee Voucher", text(details, R.id.textViewProductName));
        assertEquals("One free coffee at a partner cafe.", text(details, R.id.textViewProductDescription));
        assertEquals("10 FIMOs", text(details, R.id.textViewProductPrice));
        assertEquals("Vouchers", text(details, R.id.textViewProductType));

        // With no activity on the server the user holds 0 FIMOs, so the 10 FIMO voucher is
        // refused.
        details.findViewById(R.id.buttonClaim).performClick();
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not enough FIMOs: Coffee Voucher needs 10, you have 0.", ShadowToast.getTextOfLatestToast());

        // Posts one day worth 25 FIMOs, URL-encoded as the data field. After paying 10, the user
        // has 25 - 10 = 15 left, as the toast below states.
        Fixtures.call("POST", "useractivity", token, "data=" + URLEncoder.encode(
                "[{\"date\":\"2024-01-02\",\"steps_taken\":5000,\"calories_burnt\":100,\"fimos\":25}]", "UTF-8"));
        // Clears the refusal toast, so the wait below sees only the claim's new toast.
        ShadowToast.reset();
        details.findViewById(R.id.buttonClaim).performClick();
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You claimed Coffee Voucher for 10 FIMOs. 15 FIMOs left.", ShadowToast.getTextOfLatestToast());
    }
}

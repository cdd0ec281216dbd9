/*
 * Product details: shows the extras ProductsAdapter puts (name, description, image, price,
 * productType) and claims the product with its id and name at BUY_PRODUCTS_URL. The server
 * answers in plain text, which is shown as a toast whatever the status.
 */
package com.pririvia.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pririvia.R;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;

import java.util.HashMap;

public class ProductDetailsActivity extends AppCompatActivity implements WebServiceInterface {

    TextView textViewProductName, textViewProductDescription, textViewProductPrice, textViewProductType;
    ImageView imageViewImage;
    Button buttonClaim;
    Session session;
    String name, description, image, productType;
    /**
     * getIntExtra yields 0 when an extra is absent: the price then shows as "0 FIMOs" and the
     * claim sends id "0".
     */
    int price, id;
    /**
     * Tags the claim so getResponse can pick out its reply; replies with any other code are
     * ignored.
     */
    private int CLAIM_REQUEST_CODE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        // init must come before the listener, which is attached to the button it finds.
        init();

        buttonClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                claimProduct();
            }
        });
    }

    private void init() {
        session = new Session(this);
        // String extras that are absent come back null; setText then shows an empty view.
        name = getIntent().getStringExtra("name");
        description = getIntent().getStringExtra("description");
        image = getIntent().getStringExtra("image");
        price = getIntent().getIntExtra("price", 0);
        id = getIntent().getIntExtra("id", 0);
        productType = getIntent().getStringExtra("productType");

        textViewProductName = (TextView) findViewById(R.id.textViewProductName);
        textViewProductDescription = (TextView) findViewById(R.id.textViewProductDescription);
        textViewProductPrice = (TextView) findViewById(R.id.textViewProductPrice);
        textViewProductType = (TextView) findViewById(R.id.textViewProductType);
        imageViewImage = (ImageView) findViewById(R.id.imageViewImage);
        buttonClaim = (Button) findViewById(R.id.buttonClaim);

        textViewProductName.setText(name);
        textViewProductDescription.setText(description);
        // The price becomes, for example, 150 → "150 FIMOs".
        textViewProductPrice.setText(price + " FIMOs");
        textViewProductType.setText(productType);
        // Glide loads the image URL off the main thread and sets it on the view when it arrives.
        Glide.with(this).load(image).into(imageViewImage);
    }

    private void claimProduct() {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        // Form values are strings, so the id is sent as text: 42 becomes "42".
        paramsList.put(LinksAndKeys.PRODUCT_ID_KEY, "" + id);
        // A null name is sent as "", because WebServiceController swaps null values for empty
        // strings in POST bodies.
        paramsList.put(LinksAndKeys.PRODUCT_NAME_KEY, name);
        WebServiceController webServiceController = new WebServiceController(this, this);
        String hitURL = LinksAndKeys.BUY_PRODUCTS_URL;
        // The session token goes in the header. CLAIM_MESSAGE shows in a dialog that cannot be
        // cancelled, so no further tap on the button gets through until the answer closes it.
        webServiceController.sendPOSTRequest(session.getUserToken(), LinksAndKeys.CLAIM_MESSAGE, hitURL, paramsList, CLAIM_REQUEST_CODE);
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        // 200 when claimed, 400 when the user has too few FIMOs; either way the body is the
        // message to show.
        if (requestCode == CLAIM_REQUEST_CODE) {
            // A request that got no answer also lands here, with status 0 and the error text as
            // the toast.
            Toast.makeText(this, responseString, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Lists products fetched from the server in a RecyclerView, with a switch that picks between two
 * product types. init sets up the list and requests type 1; toggling the switch requests type 2
 * when checked and type 1 when unchecked. Each reply reaches getResponse, which parses a JSON
 * array of ProductsModel and installs a new ProductsAdapter for it.
 */
package com.pririvia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.adapters.ProductsAdapter;
import com.pririvia.commons.Session;
import com.pririvia.constants.LinksAndKeys;
import com.pririvia.models.ProductsModel;
import com.pririvia.webservices.WebServiceController;
import com.pririvia.webservices.WebServiceInterface;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProductsFragment extends Fragment implements WebServiceInterface {

    Switch switchButtonType;
    RecyclerView recyclerViewProducts;
    Session session;
    /**
     * Matched in getResponse; both product types share this code, so a reply does not say which
     * type it answers.
     */
    private int GET_PRODUCTS_REQUEST_CODE = 1;
    ArrayList<ProductsModel> arrayListProductsModel;
    ProductsAdapter adapterProducts;

    public ProductsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_products, container, false);

        init(rootView);

        switchButtonType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Each toggle sends a new request and every reply replaces the adapter, so the
                    // list shows whichever reply arrived last.
                    sendProductRequest(2);
                }else{
                    sendProductRequest(1);
                }
            }
        });

        return rootView;
    }

    private void init(View rootView) {
        session = new Session(getActivity());
        recyclerViewProducts = (RecyclerView) rootView.findViewById(R.id.recyclerViewProducts);
        switchButtonType = (Switch) rootView.findViewById(R.id.switchButtonType);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewProducts.setLayoutManager(mLayoutManager);
        recyclerViewProducts.setItemAnimator(new DefaultItemAnimator());
        // The first load asks for type 1, the same type the switch selects when unchecked.
        sendProductRequest(1);
    }

    private void sendProductRequest(int productType) {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        // The type is sent as its decimal text, "1" or "2".
        paramsList.put(LinksAndKeys.PRODUCT_TYPE_KEY, ""+productType);

        WebServiceController webServiceController = new WebServiceController(getActivity(), this);
        String hitURL = LinksAndKeys.GET_PRODUCTS_URL;
        // Unlike HomeFragment's silent calls, this one passes a loader message to
        // WebServiceController.
        webServiceController.sendGETRequest(session.getUserToken(), LinksAndKeys.PRODUCTS_LOADER_MESSAGE, hitURL, paramsList, GET_PRODUCTS_REQUEST_CODE);
    }

    @Override
    public void getResponse(int responseCode, String responseString, String requestType, int requestCode) {
        // Each successful reply replaces the adapter entirely; a body that fails to parse leaves
        // the previous list showing and is shown raw as a toast.
        if(requestCode == GET_PRODUCTS_REQUEST_CODE && responseCode == 200){
            try {
                Gson gson = new Gson();
                ProductsModel[] productsModel = gson.fromJson(responseString, ProductsModel[].class);
                // The parsed array is copied into a modifiable list for the adapter, and an empty
                // array gives an empty list. A JSON null body makes Arrays.asList throw, which
                // lands in the catch.
                arrayListProductsModel = new ArrayList<>(Arrays.asList(productsModel));
                adapterProducts = new ProductsAdapter(getActivity(), arrayListProductsModel);
                recyclerViewProducts.setAdapter(adapterProducts);
            } catch (Exception e) {
                Toast.makeText(getActivity(), responseString, Toast.LENGTH_SHORT).show();
            }
        }else{
            // Non-200 replies and other request codes show the raw response text and leave the
            // list unchanged.
            Toast.makeText(getActivity(), responseString, Toast.LENGTH_SHORT).show();
        }
    }
}

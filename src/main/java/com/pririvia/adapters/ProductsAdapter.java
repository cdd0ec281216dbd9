/*
 * Shows a list of products in a RecyclerView, one inflated products_row per item, and opens
 * ProductDetailsActivity when a row is tapped. The list given to the constructor is held by
 * reference. RecyclerView reads it for the item count, and each holder's title, description, price
 * and image are bound from the entry at its position. The tap handler reads that same entry again
 * when it builds the intent.
 */
package com.pririvia.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pririvia.R;
import com.pririvia.activities.ProductDetailsActivity;
import com.pririvia.models.ProductsModel;

import java.util.ArrayList;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.MyViewHolder> {
    /**
     * Backing list, held by reference; a null list gives zero items in getItemCount rather than
     * failing.
     */
    ArrayList<ProductsModel> al;
    /**
     * Used both as the Glide context and to start the details screen.
     */
    Activity activity;

    public ProductsAdapter(Activity activity, ArrayList<ProductsModel> al) {
        this.activity = activity;
        this.al = al;
    }

    /**
     * Caches the row's child views once, so each rebind only sets values instead of searching the
     * layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayoutParent;
        TextView textViewProductName, textViewProductDescription, textViewProductPrice;
        ImageView imageViewImage;

        public MyViewHolder(View view) {
            super(view);

            linearLayoutParent = (LinearLayout) view.findViewById(R.id.linearLayoutParent);
            textViewProductName = (TextView) view.findViewById(R.id.textViewProductName);
            textViewProductDescription = (TextView) view.findViewById(R.id.textViewProductDescription);
            textViewProductPrice = (TextView) view.findViewById(R.id.textViewProductPrice);
            imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.products_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.textViewProductName.setText(al.get(position).getTitle());
        holder.textViewProductDescription.setText(al.get(position).getDescription());
        // A price of 50 is shown as "50 FIMOs".
        holder.textViewProductPrice.setText(al.get(position).getPrice() + " FIMOs");
        Glide.with(activity).load(al.get(position).getImage()).into(holder.imageViewImage);

        // The listener captures the position given at bind time and reads the list again on tap.
        // It passes the title under the key name and the product type's name under productType.
        holder.linearLayoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(activity, ProductDetailsActivity.class);
                in.putExtra("name", al.get(position).getTitle());
                in.putExtra("description", al.get(position).getDescription());
                in.putExtra("image", al.get(position).getImage());
                in.putExtra("price", al.get(position).getPrice());
                in.putExtra("id", al.get(position).getId());
                in.putExtra("productType", al.get(position).getProduct_type().getName());
                activity.startActivity(in);
            }
        });
    }

    @Override
    public int getItemCount() {
        return al != null ? al.size() : 0;
    }
}

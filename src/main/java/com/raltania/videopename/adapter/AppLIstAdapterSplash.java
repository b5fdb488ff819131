/*
 * Fills a RecyclerView with cards for a list of AppList entries, each showing a name and an image
 * loaded with Glide. The holder wires each card to open the entry's URL with an ACTION_VIEW
 * intent. The list passed to the constructor backs both binding and clicks.
 */
package com.raltania.videopename.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.raltania.videopename.R;
import com.raltania.videopename.splash_exit.model.AppList;

import java.util.ArrayList;

public class AppLIstAdapterSplash extends RecyclerView.Adapter<AppLIstAdapterSplash.AppListViewHolder> {

    ArrayList<AppList> appLists = new ArrayList<>();
    Context context;
    /**
     * Overwritten on each inflation, so it only holds the most recently created row.
     */
    View view;
    LayoutInflater layoutInflater;
    public AppLIstAdapterSplash(Context context, ArrayList<AppList> appLists) {

        this.context = context;
        this.appLists = appLists;
        layoutInflater = LayoutInflater.from(context);

    }

    @Override
    public AppListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = layoutInflater.inflate(R.layout.list_appstore_splash, parent, false);
        return new AppListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppListViewHolder holder, int position) {

        holder.txtAppName.setText(appLists.get(position).getAppName());
        // Decodes the image as a bitmap, crops it to fill the view, and shows the launcher icon
        // until loading finishes.
        Glide.with(context).load(appLists.get(position).getAppImage()).asBitmap().centerCrop().
         placeholder(R.mipmap.ic_launcher).into(holder.ivApp);

    }

    @Override
    public int getItemCount() {
        return appLists.size();
    }

    class AppListViewHolder extends RecyclerView.ViewHolder {

        TextView txtAppName;
        ImageView ivApp;
        LinearLayout cvApp;
        CardView card_view;
        public AppListViewHolder(View itemView) {
            super(itemView);

            txtAppName = (TextView) itemView.findViewById(R.id.txtName);
            // Selecting the name view lets it scroll as a marquee when its layout asks for one.
            txtAppName.setSelected(true);
            ivApp = (ImageView) itemView.findViewById(R.id.imgLogo);
            card_view = (CardView) itemView.findViewById(R.id.cvApp);

            card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The position is read at click time rather than captured at bind time, so
                        // a card that has moved since binding still opens its current entry.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLists.get(getAdapterPosition()).getAppUrl())));
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}

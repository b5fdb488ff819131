/*
 * Lists color swatches from an array of color strings and marks the selected one with a colored
 * strip. Clicks report only a position to the OnrvtextcolorItemClick callback. The caller decides
 * what that position means and calls selectColor to move the highlight.
 */
package com.raltania.videopename.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raltania.videopename.R;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {
    String[] colorLists;
    Context context;
    private String selectedColor;
    OnrvtextcolorItemClick objOnrvItemClick;

    public interface OnrvtextcolorItemClick {
        void OnTextColorItemClick(int position);
    }

    public ColorAdapter(Context context, OnrvtextcolorItemClick objOnrvItemClick, String[] textcolorlists) {
        this.context = context;
        this.objOnrvItemClick = objOnrvItemClick;
        this.colorLists = textcolorlists;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textcolors_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each entry must be a string Color.parseColor accepts, such as #RRGGBB, or binding throws
        // IllegalArgumentException.
        holder.iv_textcoloritem.setBackgroundColor(Color.parseColor(colorLists[position]));

        // Matching is exact string equality, so selecting "#FF0000" does not highlight an entry
        // written "#ff0000".
        if (selectedColor != null && selectedColor.equals(colorLists[position])) {
            holder.selectedcolor.setBackgroundColor(Color.parseColor("#df551f"));
        } else {
            holder.selectedcolor.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.iv_textcoloritem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured when this row was bound.
                objOnrvItemClick.OnTextColorItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return colorLists.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_textcoloritem;
        View selectedcolor;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_textcoloritem = (ImageView) itemView.findViewById(R.id.iv_textcolortitem);
            selectedcolor = itemView.findViewById(R.id.selectedcolor);
        }
    }

    public void selectColor(String color) {
        selectedColor = color;
        // Rebinds every row so the old highlight is cleared and the new one is drawn.
        notifyDataSetChanged();
    }
}

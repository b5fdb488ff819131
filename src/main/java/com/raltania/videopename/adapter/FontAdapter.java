/*
 * Lists fonts from an array of asset paths, drawing one sample letter per row in that font and
 * marking the selected font. The sample letter depends on the static
 * VideoPeNameActivity.languageKeyboard. Clicks report a position to the OnrvtextfontItemClick
 * callback, and selectFont moves the marker.
 */
package com.raltania.videopename.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltania.videopename.R;
import com.raltania.videopename.activity.VideoPeNameActivity;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {
    String[] fontlists;
    Context context;
    private String selectedFont;

    OnrvtextfontItemClick objOnrvItemClick;

    public interface OnrvtextfontItemClick {
        void OnTextFontItemClick(int position);
    }

    public FontAdapter(Context context, OnrvtextfontItemClick objOnrvItemClick, String[] fonts) {
        this.context = context;
        this.objOnrvItemClick = objOnrvItemClick;
        this.fontlists = fonts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textfont_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // languageKeyboard must be non-null, because a switch on a null String throws
        // NullPointerException. Values other than gujarati and hindi fall through to the Latin A.
        switch (VideoPeNameActivity.languageKeyboard) {
            case "gujarati":
                holder.tv_textfontitems.setText("એ");
                // Each entry is a path inside the app's assets. createFromAsset runs on every
                // bind, so a new Typeface is built each time a row scrolls into view.
                holder.tv_textfontitems.setTypeface(Typeface.createFromAsset(context.getAssets(), fontlists[position]));
                break;
            case "hindi":
                holder.tv_textfontitems.setText("ए");
                holder.tv_textfontitems.setTypeface(Typeface.createFromAsset(context.getAssets(), fontlists[position]));
                break;
            default:
                holder.tv_textfontitems.setText("A");
                holder.tv_textfontitems.setTypeface(Typeface.createFromAsset(context.getAssets(), fontlists[position]));
        }

        // The highlight needs the exact path string passed to selectFont; for example, fonts/a.ttf
        // does not match /fonts/a.ttf.
        if (selectedFont != null && selectedFont.equals(fontlists[position])) {
            holder.selectedfont.setBackgroundColor(Color.parseColor("#df551f"));
        } else {
            holder.selectedfont.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.tv_textfontitems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                objOnrvItemClick.OnTextFontItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return fontlists.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_textfontitems;
        View selectedfont;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_textfontitems = (TextView) itemView.findViewById(R.id.tv_textfontitem);
            selectedfont = itemView.findViewById(R.id.selectedfont);
        }
    }

    public void selectFont(String font) {
        selectedFont = font;
        // Redraws all rows so the previous marker is cleared.
        notifyDataSetChanged();
    }
}

/*
 * Adapts a list of video file paths into rows. Each row shows a Glide-loaded thumbnail, a size
 * label, and share and delete buttons. Each tap forwards the bound row position to an
 * OnrvgalleyItemClick callback, which performs the action itself. The list passed to the
 * constructor is kept by reference, so the item count follows that same list object.
 */
package com.raltania.videopename.splash_exit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltania.videopename.R;

import java.io.File;
import java.util.ArrayList;

public class MycreationAdapter extends RecyclerView.Adapter<MycreationAdapter.ViewHolder> {
    Context context;
    ArrayList<String> videoList;
    OnrvgalleyItemClick objOnrvItemClick;

    public MycreationAdapter(Context context, OnrvgalleyItemClick objOnrvItemClick, ArrayList<String> videoList) {
        this.context = context;
        this.objOnrvItemClick = objOnrvItemClick;
        this.videoList = videoList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mycreation_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String videoPath = videoList.get(position);
        File videoFile = new File(videoPath);
        // Integer division turns bytes into whole kilobytes. File.length returns 0 for a missing
        // file, which gives "0KB".
        int inkb = (int) (videoFile.length() / 1024);

        // Above 1024 KB the size shows in whole megabytes, truncated. For example, 5,000,000 bytes
        // gives 4882 KB and then 4882/1024 = 4, so "4MB". Exactly 1024 KB still shows as "1024KB".
        if(inkb>1024)
        {
            holder.img_size.setText(inkb/1024+"MB");
        }
        else {
            holder.img_size.setText(inkb+"KB");
        }

        // The file path is loaded as a bitmap straight into the thumbnail view.
        Glide.with(context).load(videoPath).asBitmap().into(holder.iv_creationimage);
        holder.iv_creationimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured when this row was bound.
                objOnrvItemClick.OnGalleyImageItemClick(position);
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                objOnrvItemClick.OnGalleyShareItemClick(position);
            }
        });

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                objOnrvItemClick.OnGalleyDeleteItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_creationimage, imgShare, imgDelete;
        TextView img_size;

        public ViewHolder(View itemView) {
            super(itemView);

            iv_creationimage = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            imgShare = (ImageView) itemView.findViewById(R.id.imgShare);
            imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);
            img_size=(TextView) itemView.findViewById(R.id.img_size);
        }
    }

    /**
     * The callback receives the adapter position of the tapped row, and the implementer decides
     * what open, share and delete do.
     */
    public interface OnrvgalleyItemClick {
        void OnGalleyImageItemClick(int postion);

        void OnGalleyShareItemClick(int postion);

        void OnGalleyDeleteItemClick(int postion);
    }
}

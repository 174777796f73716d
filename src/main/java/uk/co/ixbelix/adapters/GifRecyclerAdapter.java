/*
 * Binds each gif to a card coloured from its palette and font colour, showing either a
 * Glide-loaded preview or an adult drawable. Tapping a card opens PreviewActivity with the gif's
 * id and colours and, once a bitmap preview has loaded, its PNG bytes. The Gif for a click is read
 * from the item view's tag, which each bind sets.
 */
package uk.co.ixbelix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.R;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.helpers.Utils;
import uk.co.ixbelix.models.Gif;

/**
 * Shows gifs as cards. Adult entries are filtered out, at construction and from appended pages,
 * when the config asks for it.
 */
public class GifRecyclerAdapter extends BaseRecyclerAdapter<Gif, GifRecyclerAdapter.GifViewHolder> {
    private Activity _activity;

    public GifRecyclerAdapter(Activity activity, List<Gif> gifs) {
        super();
        _activity = activity;
        // When filtering is off, filter returns the passed list itself, so _items becomes that
        // same list object, not a copy.
        _items = filter(gifs);
    }

    @Override
    public void addItems(List<Gif> gifs) {
        // Each appended page is filtered by the config value current at that moment, which may
        // differ from the one used at construction.
        super.addItems(filter(gifs));
    }

    @Override
    public GifViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_gif, viewGroup, false);

        return new GifViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GifViewHolder holder, int i) {
        Gif gif = getItem(i);
        // colorPalette.get(0) must exist and be a colour string that Color.parseColor accepts,
        // such as "#RRGGBB"; otherwise parseColor throws IllegalArgumentException.
        holder.container.setCardBackgroundColor(Color.parseColor(gif.colorPalette.get(0)));
        holder.itemView.setTag(gif);

        // The transparent placeholder clears a recycled holder's old image. Since it was just set,
        // the identity check below finds it and the tinting and loading run.
        Drawable placeholder = _activity.getResources().getDrawable(android.R.color.transparent);
        holder.preview.setImageDrawable(placeholder);
        if (holder.preview.getDrawable() == placeholder) {
            // The text strip's colour is the first palette colour passed through Utils.shadeBlend
            // with -15.
            int color = Utils.shadeBlend(gif.colorPalette.get(0), -15);
            holder.textContainer.setBackgroundColor(color);

            if (gif.adult) {
                // A recycled holder's pending preview load would replace the placeholder.
                Glide.clear(holder.preview);
                Drawable adult = _activity.getResources().getDrawable(R.drawable.adult);
                holder.preview.setImageDrawable(adult);
            } else {
                // asBitmap loads a still bitmap, not an animated gif, centre-cropped to fit the
                // view.
                Glide.with(_activity)
                        .load(Uri.parse(Gif.getPreviewUrl(gif.id)))
                        .asBitmap()
                        .centerCrop()
                        .into(holder.preview);
            }
        }

        holder.title.setText(gif.name);
        holder.title.setTextColor(Color.parseColor(gif.fontColor));
        holder.subtitle.setText(gif.subtitle);
        holder.subtitle.setTextColor(Color.parseColor(gif.fontColor));

        // Null or empty subtitles hide the view, and VISIBLE must be set back because a recycled
        // holder may still be GONE from an earlier item.
        if (gif.subtitle == null || gif.subtitle.isEmpty()) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
        }
    }

    private List<Gif> filter(List<Gif> gifs) {
        if (!((IxbelixApplication)_activity.getApplication()).getConfig().filterAdultContent)
            return gifs;

        // Input order is kept, and the input list is not modified; if every entry is adult, the
        // result is empty.
        List<Gif> safeGifs = new ArrayList<Gif>();
        for (Gif gif : gifs)
            if (!gif.adult)
                safeGifs.add(gif);

        return safeGifs;
    }

    public class GifViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Gif gif;
        public ImageView preview;
        public TextView title, subtitle;
        public CardView container;
        public LinearLayout textContainer;

        public GifViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            // The tag is set only later by onBindViewHolder, so onClick reads the Gif from the
            // clicked view's tag, not from this field.
            gif = (Gif)itemView.getTag();
            container = (CardView) itemView.findViewById(R.id.card_view);
            preview = (ImageView) itemView.findViewById(R.id.preview);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            textContainer = (LinearLayout) itemView.findViewById(R.id.text_wrapper);
       }

        @Override
        public void onClick(View view) {
            Intent previewActivity = new Intent(view.getContext(), PreviewActivity.class);
            previewActivity.putExtra("id", ((Gif) view.getTag()).id);
            previewActivity.putExtra("foreground_color", ((Gif) view.getTag()).fontColor);
            previewActivity.putExtra("background_color", ((Gif) view.getTag()).colorPalette.get(0));

            // the placeholder is not a bitmap until the preview has loaded
            Drawable drawable = preview.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 80.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                previewActivity.putExtra("preview", baos.toByteArray());
            }

            // _activity is the enclosing adapter's field, reachable because GifViewHolder is a
            // non-static inner class.
            _activity.startActivity(previewActivity);
        }
    }
}

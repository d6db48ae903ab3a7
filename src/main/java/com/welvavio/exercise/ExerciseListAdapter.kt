/*
 * Lists exercises in a RecyclerView, one row per entry of exe_names. Each name is paired with the
 * asset image at the same index in images. Tapping a row opens DetailActivity with the exercise
 * details type and the row position. onCreateViewHolder and onBindViewHolder only forward to
 * createItemViewHolder and bindItem.
 */
package com.welvavio.exercise

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class ExerciseListAdapter(val context: Context): RecyclerView.Adapter<ExerciseListAdapter.ExerciseViewHolder>() {

    private val names = context.resources.getStringArray(R.array.exe_names)
    private var imageFiles = context.resources.getStringArray(R.array.images)
    /**
     * One options object is shared by every decode. inScaled and an inSampleSize of 5 make the
     * decoder subsample each image, so each row holds a smaller bitmap than the full asset.
     */
    private var options = BitmapFactory.Options()

    init {
        options.inScaled = true
        options.inSampleSize = 5
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExerciseViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ExerciseViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int {
        // The row count comes from names alone, so images needs at least as many entries, or
        // bindItem indexes past its end.
        return names.size
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ExerciseViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.exe_list_item, parent, false)
        return ExerciseViewHolder(view)
    }

    fun bindItem(holder: ExerciseViewHolder, position: Int) {
        holder.title.text = names[position]
        // The asset is opened and decoded again on every bind, on the calling thread. use closes
        // the stream after decoding, even if decoding throws.
        holder.image.setImageBitmap(context.assets.open(imageFiles[position]).use {
            BitmapFactory.decodeStream(it, null, options) })
        holder.itemLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The listener captures the position it was bound with, so DetailActivity receives
                // this row's index into exe_names.
                context.startActivity(Intent(context, DetailActivity::class.java)
                        .putExtra("type", DetailActivity.exerciseDetailsType)
                        .putExtra(DetailActivity.detailsPositionKey, position))
            }

        })
    }

    class ExerciseViewHolder(itemview: View): RecyclerView.ViewHolder(itemview) {
        val itemLayout: View = itemview
        val image: ImageView = itemLayout.findViewById(R.id.list_img)
        val title: TextView = itemLayout.findViewById(R.id.list_txt)
    }
}

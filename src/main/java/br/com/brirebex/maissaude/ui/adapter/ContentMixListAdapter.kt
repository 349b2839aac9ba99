/*
 * Shows playlist videos as rows with a thumbnail and a title, and opens the video screen when a
 * thumbnail is tapped. updateList replaces the whole list and redraws every row. Each bound row
 * sends its position and the isFromDoctors flag to VideoActivity as extras.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.PlaylistVideo
import br.com.brirebex.maissaude.ui.activity.VideoActivity

import com.facebook.drawee.view.SimpleDraweeView

class ContentMixListAdapter(
    private val isFromDoctors: Boolean = true
) : RecyclerView.Adapter<ContentMixListAdapter.ContentMixListViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, so it is ready before any bind or click uses it.
     */
    private lateinit var context: Context
    private var videos: List<PlaylistVideo> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentMixListViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_content_mix, parent, false)
        return ContentMixListViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentMixListViewHolder, position: Int) {
        val video = videos[position]
        holder.videoThumbnail.setImageURI(video.storyImgUrl)
        // A missing name or missing Portuguese text leaves the title empty.
        holder.videoTitle.text = video.name?.ptbr
        holder.videoThumbnail.setOnClickListener {
            val intent = Intent(context, VideoActivity::class.java)
            // This is the position the row had when it was bound; for example, the third row sends
            // 2.
            intent.putExtra("index", position)
            intent.putExtra("isFromDoctors", isFromDoctors)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = videos.size

    fun updateList(newVideos: List<PlaylistVideo>) {
        videos = newVideos
        notifyDataSetChanged()
    }

    class ContentMixListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videoThumbnail: SimpleDraweeView = view.findViewById(R.id.contentMixVideoThumbnail)
        val videoTitle: TextView = view.findViewById(R.id.contentMixVideoTitle)
    }
}

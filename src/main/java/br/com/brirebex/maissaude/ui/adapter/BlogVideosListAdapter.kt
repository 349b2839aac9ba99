/*
 * Shows blog videos as a thumbnail and a title. The thumbnail is built from the video's YouTube
 * id. Tapping it counts a view through DoctorViewModel under "blogVideos" and opens
 * YoutubeVideoActivity with the id as the "videoId" extra. listItems is changed only through
 * updateDataset, which replaces it; add, which appends; and clear, which empties it.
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
import br.com.brirebex.maissaude.model.BlogVideo
import br.com.brirebex.maissaude.ui.activity.YoutubeVideoActivity
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import com.facebook.drawee.view.SimpleDraweeView

class BlogVideosListAdapter : RecyclerView.Adapter<BlogVideosListAdapter.BlogVideosListViewHolder>() {

    private lateinit var context: Context
    //List of Items to display on the RecyclerView
    private var listItems: MutableList<BlogVideo> = mutableListOf()
    /**
     * The adapter creates this instance itself and uses it only to record views when a thumbnail
     * is tapped.
     */
    private val doctorViewModel = DoctorViewModel()

    class BlogVideosListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videoThumbnail = view.findViewById<SimpleDraweeView>(R.id.contentMixVideoThumbnail)
        val videoTitle = view.findViewById<TextView>(R.id.contentMixVideoTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogVideosListViewHolder {
        context = parent.context

        val view =
            LayoutInflater.from(context).inflate(R.layout.item_content_mix, parent, false)

        return BlogVideosListViewHolder(view)
    }

    override fun onBindViewHolder(holder: BlogVideosListViewHolder, position: Int) {
        val video = listItems[position]

        holder.videoTitle.text = video.name?.ptbr
        holder.videoThumbnail.setImageURI("https://img.youtube.com/vi/${video.idVideo}/mqdefault.jpg")


        // The listener is removed first because holders are reused: without this, a row for a
        // video with no idVideo would keep the previous video's click handler.
        holder.videoThumbnail.setOnClickListener(null)
        video.idVideo?.let {
            holder.videoThumbnail.setOnClickListener {
                val intent = Intent(context, YoutubeVideoActivity::class.java)
                intent.putExtra("videoId", video.idVideo)
                // The view is counted only when the video has an id, but the player still opens
                // when it does not.
                video.id?.let { id ->
                    doctorViewModel.incrementView(id, "blogVideos")
                }
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    fun clear() {
        listItems.clear()
        notifyDataSetChanged()
    }

    fun updateDataset(newDataset: List<BlogVideo>){
        listItems.clear()
        listItems.addAll(newDataset)

        notifyDataSetChanged()
    }

    /**
     * For example, with 8 videos shown and 4 added, currentSize is 8, so positions 8 to 11 are
     * reported as inserted; both branches equal listItems.size.
     */
    fun add(newDataset: List<BlogVideo>){
        val currentSize: Int = if(listItems.isEmpty())
            0
        else
            listItems.size

        listItems.addAll(newDataset)

        notifyItemRangeInserted(currentSize, newDataset.size)
    }
}

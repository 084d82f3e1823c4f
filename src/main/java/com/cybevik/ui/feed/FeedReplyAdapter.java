/*
 * Feeds a list view with the replies of one feed, or a single placeholder row showing the
 * empty-list string when that feed has none. The feed, the cached placeholder and the screen width
 * live in static fields, so every instance shares them, and setFeed must run before the list asks
 * for its count. getView either returns the placeholder or hands the reply to the static
 * bindReplyView, which reuses a recycled row or builds one through createReplyView and fills its
 * FeedReplyHolder. Avatar taps go to the poster's profile, and taps on the reply body go to
 * FeedUI.setReplyTarget.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.Feed;
import com.cybevik.model.FeedReply;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;

import java.util.ArrayList;

public class FeedReplyAdapter extends BaseAdapter {
    
    public static boolean loadingMore = false;
    /**
     * Set through setHighlightIndex and passed on to bindReplyView for every row.
     */
    private int highlightIndex;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Reply most recently bound by getView; each row request overwrites it.
     */
    private FeedReply currentReply;
    private FeedUI feedUI;
    
    /**
     * Static, so each new adapter overwrites the width measured by the one before.
     */
    private static int displayWidth;
    /**
     * Cached placeholder row shared by all instances; getView hides and drops it once replies
     * exist, so createEmptyView builds a fresh one the next time the list is empty.
     */
    private static LinearLayout emptyView;
    /**
     * Static, so setFeed on any instance changes the data every instance reads.
     */
    private static Feed feed;
    
    public FeedReplyAdapter(Context context,FeedUI feedUI) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.feedUI = feedUI;
        displayWidth = ScreenUtils.getScreenWidth(context);
    }

    /**
     * A null or empty reply list still reports one row, so the placeholder can show; otherwise
     * there is one row per reply.
     */
    @Override
    public int getCount() {
        if (feed.replies != null && feed.replies.size() > 0) {
            return feed.replies.size();
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a reply.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Separate types keep the placeholder row (type 0) out of the recycled views offered to reply
     * rows (type 2), so bindReplyView is not handed the placeholder as convertView.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && (feed.replies == null || feed.replies.size() == 0)) {
            return 0;
        } else if (feed.replies != null && position == feed.replies.size() + 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // the empty view is only the single row of a list without replies
        if ((feed.replies != null && feed.replies.size() != 0) || position != 0) {
            if (emptyView != null) {
                // Once replies exist, the placeholder is hidden and the cache cleared, so a later
                // empty state rebuilds it.
                emptyView.setVisibility(View.GONE);
                emptyView = null;
            }
            currentReply = feed.replies.get(position);
            result = bindReplyView(currentReply, convertView, parent, inflater, context,position,highlightIndex,feedUI);
        } else {
            result = createEmptyView();
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }
    
    /**
     * Leaves an empty list instead of null, so addReplies can append afterwards and getCount falls
     * back to the placeholder row.
     */
    public void clearReplies() {
        feed.replies = new ArrayList<FeedReply>();
    }

    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    public void setFeed(Feed feed) {
        FeedReplyAdapter.feed = feed;
    }

    /**
     * Appends in array order to the shared feed's list, which must already exist (from setFeed or
     * clearReplies), then redraws the list.
     */
    public void addReplies(FeedReply[] replies) {
        for(FeedReply reply: replies){
            feed.replies.add(reply);
        }
        notifyDataSetChanged();
    }

    private View createEmptyView() {
        // Built once and reused while cached; the margins below are in pixels, and setTextSize
        // takes scaled pixels.
        if (emptyView == null) {
            emptyView = new LinearLayout(context);
            // AbsListView.LayoutParams are the params a list view expects on the rows it receives.
            emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParams.topMargin = 80;
            tvParams.bottomMargin = 60;
            textView.setGravity(Gravity.CENTER);
            textView.setText(R.string.floor_list_empty);
            textView.setTextColor(Color.GRAY);
            textView.setTextSize(16);
            emptyView.addView(textView, tvParams);
        }
        return emptyView;
    }

    /**
     * Fills a row for one reply, reusing convertView when one is given. Fields are rewritten only
     * when the holder's stored reply id differs from reply.id, so a recycled row already showing
     * this reply comes back untouched. Each field is set on both branches, to a value or to empty,
     * so nothing carries over from the reply the row showed before.
     */
    public static View bindReplyView(final FeedReply reply, View convertView, ViewGroup parent, LayoutInflater inflater,
            final Context context, int position, int highlightIndex,final FeedUI feedUI) {

        View layout = convertView;
        if (null == layout) {
            layout = createReplyView(inflater);
        }
        FeedReplyHolder replyHolder = (FeedReplyHolder) layout.getTag();

        if (replyHolder != null && replyHolder.replyId != reply.id) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            // The id is recorded first, so the next bind of the same reply skips this block.
            replyHolder.replyId = reply.id;
            if (SensitiveWords.isNotEmpty(reply.avatar)) {
                replyHolder.avatarView.setImageUrl(reply.avatar + "!80");
                // A tap opens the poster's profile, passing their user id under "uid", and then
                // finishes the hosting FeedUI.
                replyHolder.avatarView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileUI.class);
                        intent.putExtra("uid", reply.userId);
                        context.startActivity(intent);
                        feedUI.finish();
                    }
                });
            } else {
                // Clearing both the image and the listener stops a recycled row from keeping the
                // previous poster's picture and link.
                replyHolder.avatarView.setImageUrl(null);
                replyHolder.avatarView.setOnClickListener(null);
            }
            // A zero time counts as unset and shows no date.
            if (reply.time != 0) {
                replyHolder.dateView.setText(TimeUtils.formatTime(reply.time));
            } else {
                replyHolder.dateView.setText("");
            }
            if (reply.content != null) {
                replyHolder.contentView.setText(reply.content);
            } else {
                replyHolder.contentView.setText("");
            }
            // The "@name:" prefix appears only for a non-empty recipient name; otherwise the view
            // is removed from the layout.
            if(reply.toName != null && !reply.toName.equals("")){
                replyHolder.atView.setVisibility(View.VISIBLE);
                replyHolder.atView.setText("@" + reply.toName + ":");
            }else{
                replyHolder.atView.setVisibility(View.GONE);
            }
            if(reply.name != null){
                replyHolder.replyIdView.setText(reply.name);
            }else{
                replyHolder.replyIdView.setText("");
            }
            //回复列表点击事件
            if(replyHolder.contentLayout != null){
                // Tapping the reply body makes this reply the target of the next one, passing its
                // id and author name to FeedUI.
                replyHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedUI.setReplyTarget(reply.id,reply.name);
                    }
                });
            }    
        }

        return layout;
    }


    /**
     * Inflates the row layout without a parent and stores a FeedReplyHolder as its tag, which
     * bindReplyView reads back; the holder's replyId starts at 0.
     */
    public static View createReplyView(LayoutInflater inflater) {
        View backView = inflater.inflate(R.layout.trend_floor_item, null);
        FeedReplyHolder replyHolder = new FeedReplyHolder();
        replyHolder.contentView = (TextView) backView.findViewById(R.id.content);
        replyHolder.atView = (TextView) backView.findViewById(R.id.at);
        replyHolder.dateView = (TextView) backView.findViewById(R.id.date);
        replyHolder.replyIdView = (TextView) backView.findViewById(R.id.reply_id);
        replyHolder.avatarView = (CircularImage) backView.findViewById(R.id.head_portrait_reply);
        replyHolder.loadMoreLayout = (RelativeLayout) backView.findViewById(R.id.load_more_reply);
        replyHolder.contentLayout = (LinearLayout) backView.findViewById(R.id.content_layout);
        backView.setTag(replyHolder);
        return backView;
    }

    /**
     * Caches a row's child views together with the id of the reply last bound into them.
     */
    public static class FeedReplyHolder {
        CircularImage avatarView;
        RelativeLayout loadMoreLayout;
        LinearLayout contentLayout;
        TextView contentView;
        TextView atView;
        TextView dateView;
        TextView replyIdView;
        int replyId;
    }

}

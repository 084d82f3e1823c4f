/*
 * Click handler for a voice message bubble that plays the message's audio and animates its icon
 * while it plays. The static isPlaying and currentPlayer are shared by every instance, so a click
 * first stops whatever is already playing. Clicking the bubble that is currently playing, matched
 * through TalkUI.playingMsgId, only stops it. playFile routes audio to the speaker or the call
 * stream, starts playback and the animation, and for received messages sends a read ack and clears
 * the unread dot. Completion and stopPlayback reset the icon and state and redraw the adapter. The
 * activity must be a TalkUI because of the casts.
 */
package com.cybevik.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.VoiceMessageBody;
import com.cybevik.R;

import java.io.File;

public class VoiceMessagePlayer implements OnClickListener {
	
	/**
	 * Shared across all instances and set only after a file has been prepared successfully.
	 */
	public static boolean isPlaying = false;
	/**
	 * The instance that last started playback, which the next click stops.
	 */
	public static VoiceMessagePlayer currentPlayer = null;
	
	private AnimationDrawable animation = null;

	MediaPlayer mediaPlayer = null;
	EMMessage message;
	VoiceMessageBody voiceBody;

	ImageView unreadDot;
	private BaseAdapter adapter;
	ImageView icon;
	Activity activity;
	private ChatType chatType;

	public VoiceMessagePlayer(EMMessage message,
			ImageView icon,
			ImageView unreadDot,
			BaseAdapter adapter,
			Activity activity,
			String username) {
		this.message = message;
		// The message's body must be a VoiceMessageBody or this cast throws.
		this.voiceBody = (VoiceMessageBody) message.getBody();

		this.unreadDot = unreadDot;
		this.adapter = adapter;
		this.icon = icon;
		this.activity = activity;
		this.chatType = message.getChatType();

	}

	/**
	 * The animation resource is chosen by message direction, and the drawable that results from
	 * setting it is the AnimationDrawable that gets started.
	 */
	private void startAnimation() {
		if (message.direct == EMMessage.Direct.RECEIVE) {
			icon.setImageResource(R.anim.voice_from_icon);
		} else {
			icon.setImageResource(R.anim.voice_to_icon);
		}
		animation = (AnimationDrawable) icon.getDrawable();
		animation.start();
	}

	/**
	 * Needs startAnimation to have run first; it restores the static icon, stops and releases any
	 * player, clears the playing state and redraws the list.
	 */
	public void stopPlayback() {
		animation.stop();
		if (message.direct == EMMessage.Direct.RECEIVE) {
			icon.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {
			icon.setImageResource(R.drawable.chatto_voice_playing);
		}
		// The player is already null here when playback finished, because the completion listener
		// has released it.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlaying = false;
		((TalkUI) activity).playingMsgId = null;
		adapter.notifyDataSetChanged();
	}

	public void playFile(String fileString) {
		// A missing file returns silently, leaving all playback state unchanged.
		if (!(new File(fileString).exists())) {
			return;
		}
		((TalkUI) activity).playingMsgId = message.getMsgId();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);	
		mediaPlayer = new MediaPlayer();
		// With the speaker option the ring stream is used with speakerphone on; otherwise in-call
		// mode and the voice-call stream send the sound to the earpiece.
		if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		try {
			mediaPlayer.setDataSource(fileString);
			mediaPlayer.prepare();
			// The listener releases the player and nulls it before calling stopPlayback, so
			// stopPlayback does not call stop on a released player.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
					stopPlayback();
				}
			});
			isPlaying = true;
			currentPlayer = VoiceMessagePlayer.this;
			mediaPlayer.start();
			startAnimation();
			if (message.direct == EMMessage.Direct.RECEIVE) {
				try {
					// The message is marked as acked locally at most once, and a read ack is sent
					// only for non-group chats; if that throws, the flag is reset so a later play
					// tries again.
					if (!message.isAcked) {
						message.isAcked = true;
						if (chatType != ChatType.GroupChat) {
							EMChatManager.getInstance()
									.ackMessageRead(message.getFrom(),
											message.getMsgId());
						} 
					}
				} catch (Exception e) {
					message.isAcked = false;
				}
				
				// The dot is hidden and the message is marked listened only while the dot is still
				// visible and the message has not been listened to.
				if (!message.isListened() && unreadDot != null
						&& unreadDot.getVisibility() == View.VISIBLE) {
					unreadDot.setVisibility(View.INVISIBLE);
					EMChatManager.getInstance().setMessageListened(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any setup failure the player is released and the playing state and audio mode are
			// reset.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			isPlaying = false;
			((TalkUI) activity).playingMsgId = null;
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	@Override
	public void onClick(View v) {
		String st1 = activity.getResources().getString(R.string.Is_download_voice_click_later);
		if (isPlaying) {
			TalkUI talkUI = (TalkUI) activity;
			// A click on the bubble that is playing toggles playback off without restarting it.
			if (talkUI.playingMsgId != null && talkUI.playingMsgId.equals(message.getMsgId())) {
				currentPlayer.stopPlayback();
				return;
			}
			currentPlayer.stopPlayback();
		}
		// Sent messages play their local file directly; received ones depend on their download
		// status.
		if (message.direct == EMMessage.Direct.SEND) {
			playFile(voiceBody.getLocalUrl());
		} else {
			// Success plays the file if it exists; in-progress only shows the wait message;
			// failure shows the message and fetches the message again in the background.
			if (message.status == EMMessage.Status.SUCCESS) {
				File fileObj = new File(voiceBody.getLocalUrl());
				if (fileObj.exists() && fileObj.isFile())
					playFile(voiceBody.getLocalUrl());
				else
					System.err.println("file not exist");
			} else if (message.status == EMMessage.Status.INPROGRESS) {
				Toast.makeText(activity, st1, Toast.LENGTH_SHORT).show();
			} else if (message.status == EMMessage.Status.FAIL) {
				Toast.makeText(activity, st1, Toast.LENGTH_SHORT).show();

				// doInBackground delegates to fetchMessage off the UI thread, and onPostExecute
				// runs notifyAdapterChanged on the UI thread to redraw the list after the fetch
				// call returns.
				new AsyncTask<Void, Void, Void>() {
					protected Void fetchMessage(Void... voids) {
						EMChatManager.getInstance().asyncFetchMessage(message);
						return null;
					}
					
					protected void notifyAdapterChanged(Void aVoid) {
						super.onPostExecute(aVoid);
						adapter.notifyDataSetChanged();
					}

					@Override
					protected Void doInBackground(Void... voids) {
						return fetchMessage(voids);
					}
					
					@Override
					protected void onPostExecute(Void aVoid) {
						notifyAdapterChanged(aVoid);
					}
				}.execute();
			}
		}
	}

}

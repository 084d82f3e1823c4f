/*
 * Shows a swipeable stack of up to three PairCardViews, dealt from a pair queue and an id-keyed
 * pair map that the host supplies through setPairQueue and setPairMap before any filling or update
 * events. cardQueue holds the stacked cards front first. startNextCard pops the front card into
 * departingCard and deals a replacement; completeNextCard, called directly or when the stack
 * animation ends, removes that view, rebinds the tap handler to the new front card and asks PairUI
 * for more users when either queue runs dry. The nextInProgress flag spans that pair of calls and
 * blocks button swipes in between, while PairUpdateEvent deliveries add or remove pairs without
 * touching the protected front cards.
 */
package com.cybevik.ui.pair;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.event.PairUpdateEvent;
import com.cybevik.model.Pair;
import com.cybevik.stats.analytics.AnalyticsUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CardStackView extends FrameLayout {
	private PairUI pairUI;
	private ImageButton nopeButton;
	private ImageButton likeButton;
	private RelativeLayout cardFrame;

	/**
	 * Cards currently on screen, front card first; addCardsFromPairs appends new cards at the
	 * back.
	 */
	public LinkedList<PairCardView> cardQueue;
	/**
	 * Card popped by startNextCard, which stays in the frame until completeNextCard removes its
	 * view.
	 */
	private PairCardView departingCard;

	/**
	 * True between startNextCard and completeNextCard.
	 */
	private boolean nextInProgress;
	/**
	 * Set while a stack animation is running and cleared when its animator set ends.
	 */
	private boolean stackSwitching;
	/**
	 * Scale step per card and, multiplied by the frame height, the vertical offset per card.
	 */
	private final float offsetFactor = 0.02f;

	private LinkedList<Pair> pairQueue;
	/**
	 * Waiting pairs indexed by id; within this class, every poll or removal from pairQueue also
	 * drops the map entry and every offer adds one.
	 */
	private HashMap<String, Pair> pairMap;

	public CardStackView(Context context, AttributeSet attrs) {
		// The context must be an Activity, because the display metrics come from its window
		// manager. On low or medium density screens the like and nope button bar is hidden,
		// leaving swipes as the only input. The PairUI created here is replaced if setPairUI is
		// called.
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_pair_card_stack,
				this, true);

		cardFrame = (RelativeLayout) this.findViewById(R.id.view_card_frame);
		pairUI = new PairUI();
		cardQueue = new LinkedList<PairCardView>();

		nopeButton = (ImageButton) findViewById(R.id.btn_nope);
		likeButton = (ImageButton) findViewById(R.id.btn_like);

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW
				|| dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			View btnview = findViewById(R.id.pair_buttons);
			btnview.setVisibility(View.GONE);
		}

		bindButtons();

	}

	private void updatePairs(PairUpdateEvent event) {

		// we need to check and see if the first card can be updated
		PairCardView first = cardQueue.peek();
		// i is the number of protected front cards: 1 normally, 2 while an advance runs or the
		// front card is mid-swipe. Cards before index i keep their pairs even when those pairs are
		// removed or new ones arrive.
		int i = 1;
		if (nextInProgress || (first != null && first.isSwiping())) {
			i = 2;
		}

		// remove pairs by id
		if (event.removedIds != null && event.removedIds.size() > 0) {
			for (String userId : event.removedIds) {
				if (pairMap.containsKey(userId)) {
					Pair pair = pairMap.get(userId);
					pairQueue.remove(pair);
					pairMap.remove(userId);
				}
			}

			// swap removed pairs off the cards behind the protected ones
			Object[] squares = cardQueue.toArray();
			// index counts every card; a card showing a removed pair is refilled only if it sits
			// at or past i and the queue still has pairs.
			int index = 0;
			for (Object square : squares) {
				PairCardView cardView = (PairCardView) square;

				if (index >= i && cardView.getModel() != null
						&& event.removedIds.contains(cardView.getModel().id)
						&& pairQueue.size() > 0) {
					// The replacement comes from the head of the queue and is dropped from the
					// map, since it now lives on a card.
					Pair next = pairQueue.poll();
					pairMap.remove(next.id);
					cardView.setModel(next);
				}
				index++;
			}

			// if we have no more pairs, we fetch more
			if (pairQueue.size() == 0) {
				pairUI.fetchRecommendUsers();
			}
		}

		// update new pairs

		if (event.newPairs != null) {
			Object[] squares = cardQueue.toArray();
			for (Pair pair : event.newPairs) {
				// a pushed user is dealt once, like the users a fetch queues
				pairUI.markShown(pair.id);
				int index = 0;
				boolean found = false;
				// this pair exist on any card, do nothing
				for (Pair shown : getPairsInCardQueue()) {
					if (shown != null && pair.id != null && pair.id.equals(shown.id))
						found = true;
				}
				// Example: cards A, B, C with i = 1 and new pairs X, Y. X replaces B, B goes to
				// the tail of the queue and i becomes 2. Y then passes A and X and replaces C,
				// which also goes to the tail.
				for (Object square : squares) {
					PairCardView cardView = (PairCardView) square;
					Pair pOldModel = cardView.getModel();
					// index advances only over cards that have a model, and only until a slot is
					// found.
					if (pOldModel != null && !found) {

						// otherwise put it on the first replaceable card
						if (index >= i && cardView.getModel() != null) {
							cardView.setModel(pair);
							// The displaced pair is not dropped; it returns to the back of the
							// waiting queue.
							pairQueue.offer(pOldModel);
							pairMap.put(pOldModel.id, pOldModel);
							// the new pair must not also wait in the queue
							if (pairMap.get(pair.id) != null) {
								pairQueue.remove(pairMap.get(pair.id));
								pairMap.remove(pair.id);
							}

							// later pairs go on cards after this one
							i = index + 1;
							found = true;
							break;
						}

						index++;

					}
				}
				// otherwise, put it at the front of the pair queue
				if (!found) {
					// With no replaceable card, the new pair becomes the next one dealt.
					pairQueue.addFirst(pair);
					pairMap.put(pair.id, pair);
				}
			}
		}
	}

	private void bindButtons() {
		nopeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dislikeTopCard();
			}
		});

		likeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				swipeTopCard(true);
			}
		});
	}

	/**
	 * Empties the queue only; the card views stay in the frame.
	 */
	public void clearCards() {
		cardQueue.clear();
	}

	/**
	 * startIndex is the first card to animate; every card from there to the back moves and scales
	 * together, and when the set ends it finishes any pending advance.
	 */
	public void playSwitchStackAnimation(int startIndex) {
		Log.d("CardStackView", "oops - playSwitchStackAnimation");

		if (stackSwitching) {
			Log.e("CardStackView", "oops - repeat playSwitchStackAnimation");
		}
		stackSwitching = true;

		AnimatorSet set = new AnimatorSet();
		Collection<Animator> animations = createStackAnimators(startIndex);
		if (animations.size() > 0) {
			Log.d("CardStackView", animations + "items");
			set.playTogether(animations);

			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (nextInProgress) {
						completeNextCard();
					}
					stackSwitching = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			set.start();
		}
	}

	public void showLikeError(String error) {
		Toast.makeText(getContext(), "\u559c\u6b22\u51fa\u9519", Toast.LENGTH_SHORT).show();
	}

	public void showPassError(String error) {
		Toast.makeText(getContext(), "\u8df3\u8fc7\u51fa\u9519", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Swipes the front card right, passing like on to it; the analytics event is logged whenever
	 * the call is not blocked, even if no card is shown.
	 */
	public void swipeTopCard(final boolean like) {

		// avoid swipe multiple cards at the same time
		// when interact during an advance
		if (nextInProgress) {
			return;
		}
		PairCardView front = cardQueue.peek();
		if (front != null) {
			front.swipeRight(like);
		}

		AnalyticsUtil.logPairLikeByClick(this.getContext());
	}

	/**
	 * For card i the scale is 1 + 0.02 × (3 − i) and the Y offset is (i − 1) × 0.02 × frame
	 * height. With a 1000 px frame, card 0 gets 1.06 at −20 px, card 1 gets 1.04 at 0 and card 2
	 * gets 1.02 at +20 px, so the front card is largest. A frame with height 0 leaves every offset
	 * at 0.
	 */
	public Collection<Animator> createStackAnimators(int startIndex) {

		float scale_start = 1.0f;
		float offset = offsetFactor * cardFrame.getHeight();

		Collection<Animator> animations = new ArrayList<Animator>();
		int cards = cardQueue.size();
		for (int i = startIndex; i < cards; i++) {
			PairCardView cardView = cardQueue.get(i);
			float scale = scale_start + offsetFactor * (3 - i);

			animations.add(ObjectAnimator.ofFloat(cardView, "translationY", (i - 1) * offset));
			animations.add(ObjectAnimator.ofFloat(cardView, "scaleX", scale));
			animations.add(ObjectAnimator.ofFloat(cardView, "scaleY", scale));

		}
		return animations;
	}

	/**
	 * Deals pairs into empty slots and then animates only the newly added cards, because count is
	 * the queue size before dealing. It does nothing while an advance runs, since startNextCard
	 * and completeNextCard manage the stack during that time.
	 */
	public void fillCardQueue() {
		Log.d("CardStackView", "oops - fillCardQueue");

		if (!nextInProgress) {

			int count = cardQueue.size();

			addCardsFromPairs();

			// start the stack animation from a posted message
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					playSwitchStackAnimation(count);
				}
			});

			// make the first card respond to taps
			if (cardQueue.size() > 0) {

				cardQueue.peek().bindCard()
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showCardInfo();
							}
						});
			}
		}
	}

	/**
	 * Marks the pair as shown in PairUI, the same call that the like, nope and like-failure
	 * callbacks make.
	 */
	public void onPassFailed(String pairId) {
		pairUI.markShown(pairId);
	}

	/**
	 * Each dealt pair leaves both the queue and the map. The view is inserted at child index 0 of
	 * the frame, so it is drawn beneath the cards already there, matching its place at the back of
	 * cardQueue.
	 */
	public void addCardsFromPairs() {

		Log.d("CardStackView", "oops - onNextCard with cardQueue size: "
				+ cardQueue.size() + ", pairQueue size:" + pairQueue.size());

		// fill the stack up to three cards from the pair queue
		while (cardQueue.size() < 3 && pairQueue.size() > 0) {

			Pair pair = pairQueue.poll();
			pairMap.remove(pair.id);
			PairCardView cardView = new PairCardView(pairUI.getActivity(), this);
			cardFrame.addView(cardView, 0, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			cardView.setModel(pair);
			cardQueue.add(cardView);

		}
	}

	public void onLikeFailed(String pairId) {
		pairUI.markShown(pairId);
	}

	public void onLiked(String id) {
		pairUI.markShown(id);
	}

	public void onNoped(String id) {
		pairUI.markShown(id);
	}

	/**
	 * The front card is popped before dealing so addCardsFromPairs can fill the freed slot; the
	 * buttons stay disabled until completeNextCard.
	 */
	public void startNextCard() {
		Log.d("CardStackView", "oops - onNextStart");
		nextInProgress = true;
		departingCard = cardQueue.poll();
		addCardsFromPairs();
		nopeButton.setEnabled(false);
		likeButton.setEnabled(false);
	}

	/**
	 * Removes the departed card's view, gives the new front card the tap handler, shows loading
	 * when no card is left, and fetches more users when the waiting queue or the stack is empty.
	 */
	public void completeNextCard() {
		Log.d("CardStackView", "oops - onNextComplete");

		if (!nextInProgress) {
			Log.d("CardStackView",
					"oops - call onNextComplete without onNextStart");
		} else {

			nextInProgress = false;
			nopeButton.setEnabled(true);
			likeButton.setEnabled(true);

			// departingCard is null when the stack was empty at startNextCard.
			if (departingCard != null) {
				cardFrame.removeView(departingCard);
			}

			// make the first card respond to taps
			if (cardQueue.size() > 0) {
				cardQueue.peek().bindCard()
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								showCardInfo();
							}

						});
			}

			if (cardQueue.size() == 0) {
				pairUI.showLoading();
			}

			if (pairQueue.size() == 0 || cardQueue.size() == 0) {
				pairUI.fetchRecommendUsers();
			}
		}
	}

	public void showTitle(String message) {
		pairUI.setTitle(message);
	}

	/**
	 * Left-swipe counterpart of swipeTopCard, reached from the nope button.
	 */
	public void dislikeTopCard() {

		// avoid dislike multiple cards at the same time
		if (nextInProgress) {
			return;
		}

		PairCardView front = cardQueue.peek();
		if (front != null) {
			front.swipeLeft();
		}
		AnalyticsUtil.logPairNopeByClick(this.getContext());
	}

	/**
	 * Opens the profile for the front card's pair and logs the tap.
	 */
	protected void showCardInfo() {
		Log.d("CardStackView", "onInfo():");

		Pair pair = (cardQueue.peek()).getPair();

		pairUI.openProfile(pair);

		AnalyticsUtil.logPairPictureClicked(this.getContext());
	}

	/**
	 * Waiting pairs come first, then the pairs on cards from front to back; a card without a model
	 * contributes null.
	 */
	public List<Pair> getPairs() {
		List<Pair> pairs = new ArrayList<Pair>(pairQueue);
		pairs.addAll(getPairsInCardQueue());
		return pairs;
	}

	public ArrayList<Pair> getPairsInCardQueue() {
		ArrayList<Pair> ret = new ArrayList<Pair>();
		for (PairCardView c : cardQueue) {
			ret.add(c.getModel());
		}

		return ret;
	}

	public void showStack() {
		this.setVisibility(View.VISIBLE);
	}

	public void hideStack() {
		this.setVisibility(View.GONE);
	}

	/**
	 * Unlike clearCards, this also removes the card views from the frame, and it replaces
	 * cardQueue with a new list instead of clearing the old one.
	 */
	public void clearStack() {
		this.cardFrame.removeAllViews();
		cardQueue = new LinkedList<PairCardView>();
	}
	
	/**
	 * Entry point for PairUpdateEvent deliveries; the update touches views, so it must run on the
	 * main thread.
	 */
	public void onEventMainThread(PairUpdateEvent event) {
		updatePairs(event);
	}

	// ////////Pairs Logic//////////
	public void setPairMap(HashMap<String, Pair> pairMap) {
		this.pairMap = pairMap;
	}

	public void setPairQueue(LinkedList<Pair> pairQueue) {
		this.pairQueue = pairQueue;
	}

	public void setPairUI(PairUI pairUI) {
		this.pairUI = pairUI;
	}

}

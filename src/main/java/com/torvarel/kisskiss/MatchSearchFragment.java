/*
 * Shows a stack of up to three profile cards drawn from a list of search results, and lets the
 * user like or dislike the front card. The user can press a button, drag the card past an edge
 * zone of the screen, or answer from the opened profile screen. List order is stack order: index 0
 * is the front card. Each card view is tagged with its ProfileModel, and cards are found by that
 * tag or as the root view's last child. A like or dislike is posted to the server, the front card
 * slides off, index 0 is removed, the same view is rebound to the third profile, and the stack is
 * laid out again. When the list runs out, the host activity is told through MatchListener.
 */
package com.torvarel.kisskiss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.UserLikeModel;
import com.torvarel.kisskiss.session.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

public class MatchSearchFragment extends AnimatedFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the profile list and onCreate reads it back.
     */
    private static final String ARG_PROFILES = "arg_profilemodellist";
    /**
     * Remaining profiles in stack order; index 0 is the front card, and each completed dismissal
     * removes exactly one entry from the head.
     */
    private List<ProfileModel> profiles;
    private ProfileModel currentProfile;
    /**
     * Set in onAttach only when the host activity implements MatchListener and cleared in
     * onDetach, so every use checks it for null first.
     */
    private MatchListener matchListener = null;
    /**
     * Shared by every card's SwipeTouchListener; it is created in onCreateView, before any card
     * exists to receive touches.
     */
    private GestureDetector gestureDetector;

    /**
     * The list travels as a parcelable ArrayList in the fragment arguments, so the Bundle can
     * restore it when the fragment is recreated.
     */
    public static MatchSearchFragment newInstance(ArrayList<ProfileModel> persons) {
        MatchSearchFragment fragment = new MatchSearchFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PROFILES, persons);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen(getActivity(), "Match Search Result");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public MatchSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, profiles stays null.
        if (getArguments() != null) {
            profiles = getArguments().getParcelableArrayList(ARG_PROFILES);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MatchListener) {
            matchListener = (MatchListener) activity;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Cards are built only when the fragment's animation has ended, and layoutCards can add a card
     * only while getView() is non-null.
     */
    @Override
    protected void onAnimationEnded() {
        layoutCards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person, container, false);

        ImageButton btnPlus = (ImageButton)view.findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(this);

        ImageButton btnMinus = (ImageButton)view.findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(this);

        ImageButton btnInfo = (ImageButton)view.findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(this);

        gestureDetector  = new GestureDetector(getActivity(), new TapGestureListener());

        getActivity().setTitle("Kiss Kiss");

        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setTopLevel(true);

        loadAd(view);

        return view;
    }

    private void loadAd(View view){
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Creates views back to front (index 2, then 1, then 0) so that addView appends the front card
     * last, which is the child getTopCard expects on top. With 5 profiles, only 3 views are made,
     * for indices 2, 1 and 0 in that order.
     */
    private void layoutCards() {
        currentProfile = null;
        int maxCards = Math.min(3, profiles.size());
        for (int i = maxCards - 1; i >= 0; i--) {
            View person = createCardView(i);
            bindProfileCard(person, i);
        }

        layoutStack();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        matchListener = null;
    }

    /**
     * positionFromFront indexes profiles directly; if it is out of range or the view is null, the
     * view is left untouched, including its old tag.
     */
    private void bindProfileCard(View view, int positionFromFront) {
        if (profiles != null && profiles.size() > 0 && positionFromFront < profiles.size() && view != null) {
            ProfileModel currentProfile = profiles.get(positionFromFront);
            if (currentProfile != null) {
                // The tag links view and profile: findViewWithTag, getTopCard, returnCardToSlot
                // and openSelectedProfile all depend on it.
                view.setTag(currentProfile);

                ImageView personImage = (ImageView) view.findViewById(R.id.personImage);
                if (personImage != null) {
                    String profilePhoto = currentProfile.getProfilePhoto();
                    // A null or empty photo shows the local placeholder without starting a Picasso
                    // load.
                    if (profilePhoto == null || TextUtils.isEmpty(profilePhoto)) {
                        personImage.setImageResource(R.drawable.placeholder_user_photo_female);
                    }
                    else {
                        Picasso.with(getActivity())
                            .load(currentProfile.getProfilePhoto())
                            .placeholder(R.drawable.placeholder_user_photo_female)
                            .error(R.drawable.notfound)
                            .into(personImage);
                    }
                }

                TextView personName = (TextView) view.findViewById(R.id.personName);
                if (personName != null) {
                    personName.setText(String.format("%s (%d)", currentProfile.getName(), currentProfile.getAge()));
                }

                TextView photoCount = (TextView) view.findViewById(R.id.text_profile_photos);
                if (photoCount != null) {
                    photoCount.setText(Integer.toString(currentProfile.getPhotos().size()));
                }

                TextView distance = (TextView) view.findViewById(R.id.text_profile_distance);
                if (distance != null) {
                    // Distance is divided by 1000 and rounded to whole km, e.g. 2500 gives "3 км"
                    // and 1499 gives "1 км".
                    distance.setText(String.format("%d км", Math.round((currentProfile.getDistance()) / 1000.0)));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personImage:
            case R.id.btnInfo:
                openSelectedProfile();
                break;
            case R.id.btnPlus:
                swipeTopCard(true);
                break;
            case R.id.btnMinus:
                swipeTopCard(false);
                break;
            default:
                break;
        }
    }

    /**
     * Opens whichever profile is tagged on the current front card; nothing happens if the last
     * child is not a card.
     */
    private void openSelectedProfile() {
        View viewCard = getTopCard();
        if (viewCard != null) {
            Object tag = viewCard.getTag();
            if (tag != null && tag instanceof ProfileModel) {
                openProfile((ProfileModel)tag);
            }
        }
    }

    /**
     * The target fragment lets ProfileFragment send its like or dislike back through
     * onActivityResult. Replacing the container with a back-stack entry means going back shows
     * this fragment again.
     */
    private void openProfile(ProfileModel profile) {
        Fragment profileFragment = ProfileFragment.newInstance(profile, false);
        profileFragment.setTargetFragment(this, 0);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom, R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
        transaction.replace(R.id.fragment_container, profileFragment).addToBackStack(null).commit();
    }

    /**
     * Acts only when the front profile's card view is found by tag; an empty list instead reports
     * onOutOfProfiles.
     */
    private void swipeTopCard(boolean toRight) {
        if (profiles != null && profiles.size() > 0) {
            ProfileModel topProfile = profiles.get(0);
            if (topProfile != null && getView() != null) {
                View viewCard = getView().findViewWithTag(topProfile);
                if (viewCard != null) {
                    sendLike(topProfile.getId(), toRight);
                    // A like (toRight) sends the card off to the right, so the left flag is the
                    // negation.
                    dismissCard(viewCard, !toRight);
                }
            }
        }
        else {
            if (matchListener != null) {
                matchListener.onOutOfProfiles();
            }
        }
    }

    /**
     * Posts the vote and ignores both outcomes, so the card is dismissed whether or not the server
     * accepts it.
     */
    private void sendLike(int personId, boolean toRight) {
        UserLikeModel like = new UserLikeModel();
        like.setLikedUserId(personId);
        like.setLiked(toRight);

        ApiClient.postJson("user/like", like, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
            }
        });
    }

    /**
     * Inflates a card into the fragment's root, which must be a ViewGroup. It returns null while
     * the fragment has no view, and each card gets its own touch listener.
     */
    private View createCardView(int positionFromFront) {
        View view = null;
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.layout_search_person, parent, false);

            view.setOnTouchListener(new SwipeTouchListener());
            parent.addView(view);
        }
        return view;
    }

    private void animateCardToSlot(final View view, final int positionFromFront) {
        CardLayout cardLayout = new CardLayout();
        final Point origin = cardLayout.getCardPosition(positionFromFront);
        final int cardWidth = cardLayout.getCardBounds(positionFromFront).width();

        // The front slot is filled by animating in from slot 1's geometry. At density 2 on a 1080
        // px screen, x goes 50→40, y goes 70→40, and width goes 980→1000.
        if (positionFromFront == 0) {
            final Point next = cardLayout.getCardPosition(positionFromFront + 1);
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolation, Transformation t) {
                    // Popped into top slot, animate: movement, resizing
                    int newX = next.x - ((int) ((next.x - origin.x) * interpolation));
                    int newY = next.y - ((int) ((next.y - origin.y) * interpolation));
                    // Width shrinks by twice the x step between slots: at interpolation 0 it is
                    // 1000 − 10·2 = 980, slot 1's width; at 1 it is the full 1000.
                    int width = (int) (cardWidth - (next.x - origin.x) * 2 * (1 - interpolation));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);

                    view.setLayoutParams(lp);

                    view.setX(newX);
                    view.setY(newY);

                    view.requestLayout();
                    view.invalidate();
                }
            };
            anim.setDuration(250);

            // Handles any actions that need to be taken after the animation completes
            // The pending action is set in onActivityResult, executed when animation completes
            if (pendingAction != SwipeAction.None) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Setting behavior on slide animation into the top card slot, since we know that only when moving from 2nd to 1st position will this be called (since it handles the yes/no callbacks)
                        if (pendingAction == SwipeAction.Like) {
                            swipeTopCard(true);
                        } else if (pendingAction == SwipeAction.NotLike) {
                            swipeTopCard(false);
                        }
                        pendingAction = SwipeAction.None;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            view.startAnimation(anim);
        } else {
            // Not top slot, just set the position
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);

            view.setX(origin.x);
            view.setY(origin.y);

            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Brings the cards to the front from index 2 down to 0, so the final drawing order matches
     * list order and index 0 ends on top; only index 0 is animated.
     */
    private void layoutStack() {
        View parentView = getView();
        if (profiles.size() == 0 || parentView == null) {
            return;
        }

        int cardsToLayout = Math.min(3, profiles.size());
        for (int i = cardsToLayout - 1; i >= 0; i--) {
            View currentCard = parentView.findViewWithTag(profiles.get(i));
            if (currentCard != null) {
                currentCard.bringToFront();
                animateCardToSlot(currentCard, i);
            }
        }
    }

    private void dismissCard(final View view, boolean toTheLeft) {
        final float startX = view.getX();
        float endX;
        if (toTheLeft) {
            // A negative width puts the card's right edge exactly at the screen's left edge, fully
            // hidden.
            endX = -view.getWidth();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            endX = displayMetrics.widthPixels;
        }
        final float endXFinal = endX;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolation, Transformation t) {
                float newX = startX - (startX - endXFinal) * interpolation;
                // Each frame moves whatever getTopCard returns; the view argument only supplies
                // start X and width and hosts the animation.
                View topCard = getTopCard();
                if (topCard != null) {
                    topCard.setX(newX);
                }
            }
        };
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View topCard = getTopCard();
                if (topCard != null) {
                    // Example: with A, B, C, D and cards for A, B, C, dismissing A leaves B, C, D.
                    // A's view is rebound to D and pushed to the back by layoutStack while B
                    // animates to the front. With fewer than three left, index 2 does not exist
                    // and bindProfileCard leaves the view unchanged.
                    profiles.remove(0);
                    if (profiles.size() == 0) {
                        // We're out of people
                        if (matchListener != null) {
                            matchListener.onOutOfProfiles();
                        }
                    } else {
                        bindProfileCard(topCard, 2);
                        layoutStack();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Slides a released card back to the slot of its tagged profile, found by indexOf
     * (ProfileModel equality). Only position animates and width is unchanged; a tag not in the
     * list leaves the card where it was dropped.
     */
    private void returnCardToSlot(final View view) {
        final float startX = view.getX();
        final float startY = view.getY();

        Object tag = view.getTag();
        if (tag == null || !(tag instanceof ProfileModel)) {
            return;
        }
        ProfileModel profile = (ProfileModel)tag;
        int position = profiles.indexOf(profile);
        if (position != -1) {
            CardLayout cardLayout = new CardLayout();
            final Point endPosition = cardLayout.getCardPosition(position);

            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolation, Transformation t) {
                    float newX = startX - (startX - endPosition.x) * interpolation;
                    float newY = startY - (startY - endPosition.y) * interpolation;
                    view.setX(newX);
                    view.setY(newY);
                }
            };
            anim.setDuration(250);
            view.startAnimation(anim);
        }
    }

    /**
     * Children draw in order, so the last child is on top. It counts as a card only if tagged with
     * a ProfileModel; otherwise null is returned.
     */
    private View getTopCard() {
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null && parent.getChildCount() > 0) {
            View topCard = parent.getChildAt(parent.getChildCount() - 1);
            // We use the existence of the profile tag to determine if this view is a card view
            if (topCard.getTag() instanceof ProfileModel) {
                return topCard;
            }
        }
        return null;
    }


    private enum SwipeAction {None, Like, NotLike}
    /**
     * Carries a like or dislike made on the profile screen to the next front-slot animation built
     * by animateCardToSlot.
     */
    private SwipeAction pendingAction = SwipeAction.None;

    /**
     * Only the "arg_like" extra is read; request and result codes are ignored, and an Intent
     * without the extra leaves pendingAction unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Indicate that the fragment should respond to the result on animation, rather than immediately
        if (data != null && data.hasExtra("arg_like")) {
            if (data.getBooleanExtra("arg_like", false)) {
                pendingAction = SwipeAction.Like;
            } else {
                pendingAction = SwipeAction.NotLike;
            }
        }
    }


    /**
     * Invoked when a swipe finds the list empty or the last card has been dismissed.
     */
    public interface MatchListener {
        public void onOutOfProfiles();
    }

    /**
     * Lets the user drag a card by finger. On release the front card is liked, disliked, or sent
     * back to its slot; a card behind it always goes back.
     */
    private class SwipeTouchListener implements View.OnTouchListener {

        /**
         * downPoint holds touch coordinates local to the card; lastPoint holds the card's position
         * in its parent.
         */
        PointF downPoint = new PointF();
        PointF lastPoint = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A tap, reported when onSingleTapUp returns true, opens the tapped card's profile and
            // skips drag handling; the cast assumes the tag is a ProfileModel.
            if (gestureDetector.onTouchEvent(event)) {
                openProfile((ProfileModel)v.getTag());
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 1. Store initial event position
                    downPoint.x = event.getX();
                    downPoint.y = event.getY();
                    lastPoint = new PointF(v.getX(), v.getY());
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // 2. Update view position to reflect movement
                    PointF current = new PointF(event.getX(), event.getY());
                    // The card has already been moved by earlier events, so local coordinates make
                    // this the movement since the previous event. Adding it to lastPoint keeps the
                    // finger on the same point of the card.
                    PointF delta = new PointF(current.x - downPoint.x, current.y - downPoint.y);
                    v.setX((int) (lastPoint.x + delta.x));
                    v.setY((int) (lastPoint.y + delta.y));
                    lastPoint = new PointF(v.getX(), v.getY());
                    return true;

                case MotionEvent.ACTION_UP:
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // 3. Determine if item should be dismissed (only the front card can be)
                    float horizontalCenter = v.getX() + (v.getWidth() / 2);
                    // On a 1080 px screen, a front card whose centre ends below 270 px is disliked
                    // and one above 810 px is liked; cards behind the front always return.
                    if (v == getTopCard() && horizontalCenter < displayMetrics.widthPixels * 0.25) {
                        swipeTopCard(false);
                    } else if (v == getTopCard() && horizontalCenter > displayMetrics.widthPixels * 0.75) {
                        swipeTopCard(true);
                    } else {
                        // 4. If not, return card to slot
                        returnCardToSlot(v);
                    }
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed and leave the card where it
            // was dragged.
            return false;
        }
    }

    /**
     * Slot i sits at (20 + 5i dp, 20 + 15i dp), so each deeper card is 5 dp further right, 15 dp
     * lower and 10 dp narrower. At density 2: slot 0 (40,40), slot 1 (50,70), slot 2 (60,100).
     */
    private class CardLayout {
        private final int margin = 20; // dp

        public Point getCardPosition(int positionFromFront) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Point position = new Point(((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin + 5 * positionFromFront, displayMetrics)), ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin + 15 * positionFromFront, displayMetrics)));
            return position;
        }

        public Rect getCardBounds(int positionFromFront) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Point cardPosition = getCardPosition(positionFromFront);
            // Only width() is used: screen width minus twice the slot's x, e.g. 1080 − 100 = 980
            // for slot 1; bottom is 0, so height has no meaning.
            Rect bounds = new Rect(cardPosition.x, cardPosition.y, displayMetrics.widthPixels - cardPosition.x, 0);
            return bounds;
        }
    }

    /**
     * Returning true from onSingleTapUp makes GestureDetector.onTouchEvent report the finishing
     * ACTION_UP of a tap as handled, which SwipeTouchListener treats as "open profile".
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }
}

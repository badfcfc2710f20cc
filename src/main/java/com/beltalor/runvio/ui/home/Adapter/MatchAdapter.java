/*
 * Shows match rows and keeps the countdowns to upcoming kickoffs ticking once a second. submit
 * stores the full list in original, and filter derives the visible items from it; both go through
 * updateItems, which diffs old against new, swaps the list and restarts the tick. Each tick sends
 * a range change with a payload, so the payload bind refreshes only the countdown, score and
 * minute views. A full bind first resets every view a status can change, then styles the row as
 * live, upcoming, recent or other. release stops the tick; otherwise the handler keeps reposting
 * while items is non-empty.
 */
package com.beltalor.runvio.ui.home.Adapter;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.MatchItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.VH> {

    // Partial-bind payload: only refreshes countdown / live values
    private static final Object PAYLOAD_COUNTDOWN = new Object();

    /**
     * Rows currently shown, possibly filtered; every position and stable id is read from this
     * list.
     */
    private final List<MatchItem> items = new ArrayList<>();
    /**
     * Unfiltered list from the last submit, the source that filter searches.
     */
    private final List<MatchItem> original = new ArrayList<>();
    /**
     * Bound to the main looper so every notify call from the tick runs on the UI thread.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Only emptiness is checked here. Once started, the tick keeps running until release,
            // or until updateItems finds no upcoming row and does not repost it.
            if (items.isEmpty()) return;
            // The payload routes each visible row to bindCountdownOnly instead of a full rebind,
            // which keeps logos and listeners untouched.
            notifyItemRangeChanged(0, items.size(), PAYLOAD_COUNTDOWN);
            countdownHandler.postDelayed(this, 1000);
        }
    };

    public interface OnMatchClick {
        void onClick(MatchItem item);
    }

    private OnMatchClick clickListener;
    private OnMatchLongClick longClickListener;

    public interface OnMatchLongClick {
        void onLongClick(MatchItem item);
    }

    public MatchAdapter() {
        // Stable ids come from item.id, so RecyclerView can keep holders and animations across
        // updates; ids should be unique among rows.
        setHasStableIds(true);
    }

    public void setOnMatchClick(OnMatchClick clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnMatchLongClick(OnMatchLongClick longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Stores a copy of the full list for filter to work from and shows it unfiltered, which drops
     * any active filter. Null entries are left out, as no row can be bound for them.
     */
    public void submit(List<MatchItem> newItems) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        List<MatchItem> nextItems = newItems == null
                ? new ArrayList<>()
                : new ArrayList<>(newItems);
        nextItems.removeIf(item -> item == null);

        // Replacing original means later filter calls search the new data.
        original.clear();
        original.addAll(nextItems);
        updateItems(nextItems);
    }

    /**
     * Keeps rows whose home, away or league name contains the trimmed, lower-cased query.
     * Locale.US keeps case folding independent of the device language. An empty or null query
     * restores the full list.
     */
    public void filter(String query) {
        // For example, "  Ars " becomes "ars", which matches "Arsenal" or a league name containing
        // it.
        String text = query == null ? "" : query.trim().toLowerCase(Locale.US);
        List<MatchItem> filtered = new ArrayList<>();

        if (text.isEmpty()) {
            filtered.addAll(original);
        } else {
            for (MatchItem item : original) {
                if (item == null) continue;
                String home = item.homeName == null ? "" : item.homeName.toLowerCase(Locale.US);
                String away = item.awayName == null ? "" : item.awayName.toLowerCase(Locale.US);
                String league = item.league == null ? "" : item.league.toLowerCase(Locale.US);

                // A plain substring test on any of the three names; an empty name never matches a
                // non-empty query.
                if (home.contains(text) || away.contains(text) || league.contains(text)) {
                    filtered.add(item);
                }
            }
        }

        updateItems(filtered);
    }

    private void updateItems(List<MatchItem> nextItems) {
        // The diff must be computed before items is cleared, because the callback holds a
        // reference to the items list itself, not a copy. calculateDiff runs at once on this
        // thread.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(
                new MatchDiffCallback(items, nextItems)
        );

        items.clear();
        items.addAll(nextItems);
        // Updates are dispatched after the swap so getItemCount already reports the new size when
        // RecyclerView asks.
        diff.dispatchUpdatesTo(this);

        // Every list change re-checks whether any row still needs a ticking countdown.
        restartCountdown();
    }

    private void restartCountdown() {
        // Removing first keeps a single runnable in the queue; without it, each update would add
        // another one-second loop.
        countdownHandler.removeCallbacks(countdownRunnable);
        if (hasUpcomingItems()) {
            // post runs the first tick on the next main-loop pass, then the runnable reschedules
            // itself every 1000 ms.
            countdownHandler.post(countdownRunnable);
        }
    }

    private boolean hasUpcomingItems() {
        for (MatchItem item : items) {
            // Statuses are compared after trimming and lower-casing, so " Upcoming " counts.
            if (item != null && "upcoming".equals(normalizeStatus(item.status))) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    @Override
    public long getItemId(int position) {
        MatchItem item = items.get(position);
        // Null rows get NO_ID; the other rows use their numeric id.
        return item == null ? RecyclerView.NO_ID : item.id;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_match_live, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        MatchItem item = items.get(position);
        bindFull(h, item);
    }

    /**
     * Several payloads may be merged into one list, so contains is used. An empty payload list, or
     * one without the countdown marker, falls back to a full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull VH h, int position, @NonNull List<Object> payloads) {
        MatchItem item = items.get(position);

        if (!payloads.isEmpty() && payloads.contains(PAYLOAD_COUNTDOWN)) {
            bindCountdownOnly(h, item);
            return;
        }

        onBindViewHolder(h, position);
    }

    /**
     * The click listeners are set again on each bind so they capture the item now at this
     * position.
     */
    private void bindFull(@NonNull VH h, MatchItem item) {
        h.tvLeague.setText(safe(item.league));
        h.tvHome.setText(safe(item.homeName));
        h.tvAway.setText(safe(item.awayName));

        bindState(h, item);

        // dontAnimate skips the crossfade so rebinding the same logo does not flash.
        Glide.with(h.itemView)
                .load(item.homeLogo)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .dontAnimate()
                .into(h.imgHome);

        Glide.with(h.itemView)
                .load(item.awayLogo)
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .dontAnimate()
                .into(h.imgAway);

        h.rootMatchLayout.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(item);
        });

        h.rootMatchLayout.setOnLongClickListener(v -> {
            if (longClickListener != null) longClickListener.onLongClick(item);
            // Returning true consumes the long press, so a plain click does not also fire for it.
            return true;
        });
    }

    /**
     * No reset happens here, so views set by the last full bind stay as they are. Live rows update
     * the score and minute only when the values are non-empty and otherwise keep the previous
     * text; recent and other rows are left untouched.
     */
    private void bindCountdownOnly(@NonNull VH h, MatchItem item) {
        String status = normalizeStatus(item.status);

        if ("upcoming".equals(status)) {
            bindUpcoming(h, item);
            return;
        }

        if ("live".equals(status)) {
            String liveMinute = extractLiveMinute(item);
            String score = extractScore(item);

            if (!score.isEmpty()) {
                h.tvScore.setVisibility(View.VISIBLE);
                h.tvScore.setText(score);
            }

            if (!liveMinute.isEmpty()) {
                h.tvMinute.setVisibility(View.VISIBLE);
                h.tvMinute.setText(liveMinute);
            }
        }
    }

    private void bindState(@NonNull VH h, MatchItem item) {
        // Holders are reused across statuses, so every view any status changes goes back to its
        // default before the status styling is applied.
        resetUi(h);

        String status = normalizeStatus(item.status);

        // Unknown or empty statuses take the default branch and keep the plain "VS" look.
        switch (status) {
            case "live":
                bindLive(h, item);
                break;

            case "upcoming":
                bindUpcoming(h, item);
                break;

            case "recent":
                bindRecent(h);
                break;

            default:
                bindDefault(h);
                break;
        }
    }

    private void resetUi(@NonNull VH h) {
        // Stops the live blink that a previous live binding may have started on this holder.
        h.tvLive.clearAnimation();
        h.tvLive.setVisibility(View.GONE);
        h.tvFinished.setVisibility(View.GONE);

        h.timeContainer.setVisibility(View.GONE);
        h.upcomingWrap.setVisibility(View.GONE);
        h.tvCountdownLabel.setVisibility(View.GONE);
        h.countdownRow.setVisibility(View.GONE);

        h.tvScore.setVisibility(View.GONE);
        h.tvMinute.setVisibility(View.GONE);

        h.rootMatchLayout.setBackgroundResource(R.drawable.bg_match_card_premium);
        h.rootMatchLayout.setElevation(0f);
        h.itemView.setAlpha(1f);

        h.tvVs.setText("VS");
        h.tvVs.setTextSize(13);

        h.tvDayValue.setVisibility(View.GONE);
        h.tvDayValue.setTextColor(Color.WHITE);
        h.tvHourValue.setTextColor(Color.WHITE);
        h.tvMinuteValue.setTextColor(Color.WHITE);
        h.tvSecondValue.setTextColor(Color.WHITE);

        // Cancels any running pulse and restores the scale to 1.
        h.tvVs.animate().cancel();
        h.tvVs.setScaleX(1f);
        h.tvVs.setScaleY(1f);
    }

    private void bindLive(@NonNull VH h, MatchItem item) {
        h.tvLive.setVisibility(View.VISIBLE);
        h.tvVs.setText("VS");
        h.tvVs.setTextSize(13);

        String liveMinute = extractLiveMinute(item);
        String score = extractScore(item);

        if (!score.isEmpty()) {
            h.tvScore.setVisibility(View.VISIBLE);
            h.tvScore.setText(score);
        }

        if (!liveMinute.isEmpty()) {
            h.tvMinute.setVisibility(View.VISIBLE);
            h.tvMinute.setText(liveMinute);
        }

        // The blink starts only when none is attached, so repeated binds of a live row do not
        // restart it.
        if (h.tvLive.getAnimation() == null) {
            Animation blinkAnim = AnimationUtils.loadAnimation(h.itemView.getContext(), R.anim.live_blink);
            h.tvLive.startAnimation(blinkAnim);
        }
    }

    private void bindUpcoming(@NonNull VH h, MatchItem item) {
        CountdownParts countdown = getCountdownParts(item.matchTime);

        h.timeContainer.setVisibility(View.VISIBLE);
        h.upcomingWrap.setVisibility(View.VISIBLE);
        h.tvCountdownLabel.setVisibility(View.VISIBLE);
        h.countdownRow.setVisibility(View.VISIBLE);

        h.tvTime.setText(getMatchOnlyTime(item.matchTime));
        h.tvDate.setText(getMatchOnlyDate(item.matchTime));

        h.rootMatchLayout.setBackgroundResource(R.drawable.bg_match_card_upcoming);
        h.rootMatchLayout.setElevation(6f);
        h.itemView.setAlpha(0.98f);

        h.tvVs.setText("⏰");
        h.tvVs.setTextSize(13);

        if (countdown.showDays) {
            h.tvDayValue.setVisibility(View.VISIBLE);
            h.tvDayValue.setText(countdown.daysText + "D");
        } else {
            h.tvDayValue.setVisibility(View.GONE);
        }

        h.tvHourValue.setText(countdown.hoursText + "H");
        h.tvMinuteValue.setText(countdown.minutesText + "M");
        h.tvSecondValue.setText(countdown.secondsText + "S");

        // True when less than an hour remains. For example, 45 minutes left gives days "0" and
        // hours "00". An unparsable or past time also yields those values, so such rows show the
        // red style and the fire symbol too.
        if ("00".equals(countdown.hoursText) && "0".equals(countdown.daysText)) {
            h.tvMinuteValue.setTextColor(Color.parseColor("#FF6B6B"));
            h.tvSecondValue.setTextColor(Color.parseColor("#FF6B6B"));
            h.tvVs.setText("🔥");
        }

        // The tag marks a holder that has already pulsed. resetUi cancels the animation but leaves
        // the tag, so each holder pulses once until onViewRecycled clears the tag.
        Object tag = h.tvVs.getTag();
        if (tag instanceof String && "animated".equals(tag)) return;

        h.tvVs.setTag("animated");
        h.tvVs.animate().cancel();
        h.tvVs.setScaleX(1f);
        h.tvVs.setScaleY(1f);
        // One cycle: the view scales up to 1.06 over 500 ms, then back to 1 over 500 ms.
        h.tvVs.animate()
                .scaleX(1.06f)
                .scaleY(1.06f)
                .setDuration(500)
                .withEndAction(() ->
                        h.tvVs.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(500)
                                .start()
                ).start();
    }

    private void bindRecent(@NonNull VH h) {
        h.tvFinished.setVisibility(View.VISIBLE);
        h.tvVs.setText("FT");
        h.tvVs.setTextSize(13);
        h.itemView.setAlpha(0.95f);
    }

    private void bindDefault(@NonNull VH h) {
        h.tvVs.setText("VS");
        h.tvVs.setTextSize(13);
    }

    /**
     * Example: 93,784,000 ms left gives 93,784 seconds, which is 1 day (86,400), remainder 7,384
     * makes 2 hours, 184 seconds into the hour makes 3 minutes, and 4 seconds remain. The result
     * is "1", "02", "03", "04" with days shown.
     */
    private CountdownParts getCountdownParts(String matchTime) {
        Date targetDate = parseMatchDate(matchTime);
        if (targetDate == null) {
            return new CountdownParts(false, "0", "00", "00", "00");
        }

        long diffMs = targetDate.getTime() - System.currentTimeMillis();
        // Kickoff now or already passed shows zeros rather than negative parts.
        if (diffMs <= 0) {
            return new CountdownParts(false, "0", "00", "00", "00");
        }

        long totalSeconds = diffMs / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (days > 0) {
            return new CountdownParts(
                    true,
                    String.valueOf(days),
                    twoDigit(hours),
                    twoDigit(minutes),
                    twoDigit(seconds)
            );
        }

        // Here days is 0, so totalSeconds is below 86,400 and totalHours equals the hour part, at
        // most 23.
        long totalHours = totalSeconds / 3600;

        return new CountdownParts(
                false,
                "0",
                twoDigit(totalHours),
                twoDigit(minutes),
                twoDigit(seconds)
        );
    }

    private String twoDigit(long value) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Match times are read as wall-clock times in the fixed "Asia/Dhaka" zone, whatever the device
     * zone is.
     */
    private Date parseMatchDate(String dateString) {
        if (dateString == null || dateString.trim().isEmpty()) return null;

        String value = dateString.trim();
        TimeZone bdTimeZone = TimeZone.getTimeZone("Asia/Dhaka");

        String[] patterns = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm"
        };

        // Patterns are tried in order: a value with seconds matches the first, a value without
        // seconds fails it and matches the second, and the T-separated forms come last.
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        for (String pattern : patterns) {
            try {
                // A new formatter is built per attempt because SimpleDateFormat keeps mutable
                // parse state.
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                sdf.setLenient(false);
                sdf.setTimeZone(bdTimeZone);
                return sdf.parse(value);
            } catch (Exception ignored) {
            }
        }

        // No pattern matched, so callers show placeholder text or a zero countdown.
        return null;
    }

    private String getMatchOnlyTime(String dateString) {
        Date date = parseMatchDate(dateString);
        if (date == null) return "--:--";

        // Formats in the same zone used for parsing, so the shown time matches the time in the
        // source string, in 12-hour form with AM or PM.
        SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
        return fmt.format(date);
    }

    private String getMatchOnlyDate(String dateString) {
        Date date = parseMatchDate(dateString);
        if (date == null) return "--/--/----";

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
        return fmt.format(date);
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * For example, " LIVE " becomes "live"; null becomes "", which goes to the default branch.
     */
    private String normalizeStatus(String status) {
        if (status == null) return "";
        return status.trim().toLowerCase(Locale.US);
    }

    /**
     * A home and away score pair wins, joined as "2 - 1". Otherwise a single score field is used,
     * and "" when neither is present, so the score view stays hidden.
     */
    private String extractScore(MatchItem item) {
        try {
            String homeScore = getFieldAsString(item, "homeScore");
            String awayScore = getFieldAsString(item, "awayScore");

            if (!homeScore.isEmpty() && !awayScore.isEmpty()) {
                return homeScore + " - " + awayScore;
            }

            String score = getFieldAsString(item, "score");
            if (!score.isEmpty()) return score;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The first non-empty of liveMinute, minute and matchMinute is used; "" leaves the minute view
     * hidden.
     */
    private String extractLiveMinute(MatchItem item) {
        try {
            String liveMinute = getFieldAsString(item, "liveMinute");
            if (!liveMinute.isEmpty()) return liveMinute;

            String minute = getFieldAsString(item, "minute");
            if (!minute.isEmpty()) return minute;

            String matchMinute = getFieldAsString(item, "matchMinute");
            if (!matchMinute.isEmpty()) return matchMinute;
        } catch (Exception ignored) {
        }
        return "";
    }

    // Reads an optional public field by name; returns "" if absent or null
    private String getFieldAsString(MatchItem item, String fieldName) {
        try {
            // getField finds only public fields, inherited ones included; a missing or non-public
            // field ends in the catch and gives "".
            java.lang.reflect.Field field = item.getClass().getField(fieldName);
            Object value = field.get(item);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        // Stops the blink and the pulse and clears the tag so the next upcoming bind can pulse
        // again. Clearing the Glide targets cancels pending loads so a late logo cannot land on
        // the reused row.
        super.onViewRecycled(holder);
        holder.tvLive.clearAnimation();
        holder.tvVs.animate().cancel();
        holder.tvVs.setTag(null);
        Glide.with(holder.itemView).clear(holder.imgHome);
        Glide.with(holder.itemView).clear(holder.imgAway);
    }

    /**
     * Counts the visible, possibly filtered rows, not original.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches every child view lookup once per inflated row; bind methods toggle these views'
     * visibility and styling.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvLeague, tvHome, tvAway;
        TextView tvLive, tvFinished;
        TextView tvTime, tvDate;
        TextView tvVs;
        TextView tvScore, tvMinute;

        TextView tvCountdownLabel;

        TextView tvDayValue;
        TextView tvHourValue;
        TextView tvMinuteValue;
        TextView tvSecondValue;

        ImageView imgHome, imgAway;

        LinearLayout timeContainer;
        LinearLayout countdownRow;
        LinearLayout upcomingWrap;
        LinearLayout rootMatchLayout;

        VH(@NonNull View itemView) {
            super(itemView);
            tvLeague = itemView.findViewById(R.id.tvLeague);
            tvHome = itemView.findViewById(R.id.tvHome);
            tvAway = itemView.findViewById(R.id.tvAway);

            tvLive = itemView.findViewById(R.id.tvLive);
            tvFinished = itemView.findViewById(R.id.tvFinished);

            tvTime = itemView.findViewById(R.id.tvTime);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvVs = itemView.findViewById(R.id.tvVs);

            tvScore = itemView.findViewById(R.id.tvScore);
            tvMinute = itemView.findViewById(R.id.tvMinute);

            tvCountdownLabel = itemView.findViewById(R.id.tvCountdownLabel);

            tvDayValue = itemView.findViewById(R.id.tvDayValue);
            tvHourValue = itemView.findViewById(R.id.tvHourValue);
            tvMinuteValue = itemView.findViewById(R.id.tvMinuteValue);
            tvSecondValue = itemView.findViewById(R.id.tvSecondValue);

            imgHome = itemView.findViewById(R.id.imgHome);
            imgAway = itemView.findViewById(R.id.imgAway);

            timeContainer = itemView.findViewById(R.id.timeContainer);
            countdownRow = itemView.findViewById(R.id.countdownRow);
            upcomingWrap = itemView.findViewById(R.id.upcomingWrap);
            rootMatchLayout = itemView.findViewById(R.id.rootMatchLayout);
        }
    }

    /**
     * Countdown text split for the four countdown views. showDays is true only when at least one
     * full day remains; otherwise daysText is "0".
     */
    private static class CountdownParts {
        final boolean showDays;
        final String daysText;
        final String hoursText;
        final String minutesText;
        final String secondsText;

        CountdownParts(boolean showDays, String daysText, String hoursText, String minutesText, String secondsText) {
            this.showDays = showDays;
            this.daysText = daysText;
            this.hoursText = hoursText;
            this.minutesText = minutesText;
            this.secondsText = secondsText;
        }
    }

    /**
     * Rows count as the same match when both are non-null with equal ids. Contents count as equal
     * only when all seven listed text fields match, so changes to any other field do not trigger a
     * rebind through the diff.
     */
    private static class MatchDiffCallback extends DiffUtil.Callback {
        private final List<MatchItem> oldList;
        private final List<MatchItem> newList;

        MatchDiffCallback(List<MatchItem> oldList, List<MatchItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            MatchItem oldItem = oldList.get(oldItemPosition);
            MatchItem newItem = newList.get(newItemPosition);
            // A null on either side never matches, so such rows diff as remove plus insert.
            return oldItem != null && newItem != null && oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            MatchItem oldItem = oldList.get(oldItemPosition);
            MatchItem newItem = newList.get(newItemPosition);
            return oldItem != null
                    && newItem != null
                    && safeEquals(oldItem.league, newItem.league)
                    && safeEquals(oldItem.homeName, newItem.homeName)
                    && safeEquals(oldItem.awayName, newItem.awayName)
                    && safeEquals(oldItem.homeLogo, newItem.homeLogo)
                    && safeEquals(oldItem.awayLogo, newItem.awayLogo)
                    && safeEquals(oldItem.status, newItem.status)
                    && safeEquals(oldItem.matchTime, newItem.matchTime);
        }

        private boolean safeEquals(Object first, Object second) {
            // Two nulls, or the same object, count as equal; one null against a value does not.
            if (first == second) return true;
            if (first == null || second == null) return false;
            return first.equals(second);
        }
    }
}

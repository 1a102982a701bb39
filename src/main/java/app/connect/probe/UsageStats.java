/*
 * Keeps per-category statistics in one process-wide instance, keyed by category number: counts of
 * results and of successes, plus rolling windows of the last ten scores and the last ten timings.
 * getInstance loads the instance lazily from a JSON string in default shared preferences with
 * Gson. The record methods change it only in memory, and save writes it back as JSON under the
 * same key. The reader methods derive a percentage or an integer average and return 0 when a
 * category has no data or an exception is caught.
 */
package app.connect.probe;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

public class UsageStats {
    /**
     * Null until the first getInstance call. save serializes this field, not the object it is
     * called on.
     */
    public static UsageStats instance;
    public HashMap<Integer, Integer> totalCounts = new HashMap<>();
    public HashMap<Integer, Integer> correctCounts = new HashMap<>();
    public HashMap<Integer, ArrayList<Integer>> recentScores = new HashMap<>();
    public HashMap<Integer, ArrayList<Integer>> recentTimings = new HashMap<>();

    public static UsageStats getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            String json = PreferenceManager.getDefaultSharedPreferences(NeededBeginningsDictionarycom.getAppContext()).getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.pref_usage_stats), Constants.emptyText);
            if (StringUtils.isNotEmpty(json)) {
                // Any stored JSON that Gson cannot turn into UsageStats is replaced by a new empty
                // instance instead of being thrown.
                try {
                    instance = gson.fromJson(json, new TypeToken<UsageStats>() {}.getType());
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    instance = new UsageStats();
                } catch (Throwable th) {
                    th.printStackTrace();
                    instance = new UsageStats();
                }
            } else {
                instance = new UsageStats();
            }
        }
        return instance;
    }

    /**
     * Writes the static instance, even when called on another object. The record methods never
     * call this, so their updates live only in memory until save runs.
     */
    public void save() {
        try {
            PreferenceManager.getDefaultSharedPreferences(NeededBeginningsDictionarycom.getAppContext()).edit().putString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.pref_usage_stats), new Gson().toJson(instance)).apply();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds one to the category total, adds one to the success count only when success is
     * true, and appends score to that category's window. Any exception is printed, and the updates
     * after it are skipped.
     */
    public void recordResult(int category, boolean success, int score) {
        try {
            if (this.totalCounts.containsKey(Integer.valueOf(category))) {
                HashMap<Integer, Integer> counts = this.totalCounts;
                Integer key = Integer.valueOf(category);
                counts.put(key, Integer.valueOf(counts.get(key).intValue() + 1));
            } else {
                this.totalCounts.put(Integer.valueOf(category), Integer.valueOf(1));
            }
            if (success) {
                if (this.correctCounts.containsKey(Integer.valueOf(category))) {
                    HashMap<Integer, Integer> counts = this.correctCounts;
                    Integer key = Integer.valueOf(category);
                    counts.put(key, Integer.valueOf(counts.get(key).intValue() + 1));
                } else {
                    this.correctCounts.put(Integer.valueOf(category), Integer.valueOf(1));
                }
            }
            if (this.recentScores.containsKey(Integer.valueOf(category))) {
                ArrayList<Integer> recent = this.recentScores.get(Integer.valueOf(category));
                recent.add(Integer.valueOf(score));
                // Only the last 10 values are kept.
                if (recent.size() > 10) {
                    // Removing index 0 after the add keeps the window at ten; for example, the
                    // eleventh score evicts the first one.
                    recent.remove(0);
                }
            } else {
                // The local class starts a new list holding the first score. It is still an
                // ArrayList, so later calls add to it like any other.
                class ScoreList extends ArrayList<Integer> {
                    ScoreList() {
                        add(Integer.valueOf(score));
                    }
                }
                this.recentScores.put(Integer.valueOf(category), new ScoreList());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the same ten-entry rolling window as scores but touches no counters.
     */
    public void recordTiming(int category, int timing) {
        try {
            if (this.recentTimings.containsKey(Integer.valueOf(category))) {
                ArrayList<Integer> recent = this.recentTimings.get(Integer.valueOf(category));
                recent.add(Integer.valueOf(timing));
                if (recent.size() > 10) {
                    recent.remove(0);
                }
            } else {
                class TimingList extends ArrayList<Integer> {
                    TimingList() {
                        add(Integer.valueOf(timing));
                    }
                }
                this.recentTimings.put(Integer.valueOf(category), new TimingList());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    // Percentage of recorded results for the category that were successful.
    public int successRate(int category) {
        // Example: 3 successes out of 4 gives 75, and 2 out of 3 gives 66.67, rounded to 67. A
        // category with results but no successes gives 0.
        try {
            if (this.totalCounts.containsKey(Integer.valueOf(category))) {
                if (this.correctCounts.containsKey(Integer.valueOf(category))) {
                    return Math.round((((float) this.correctCounts.get(Integer.valueOf(category)).intValue()) / ((float) this.totalCounts.get(Integer.valueOf(category)).intValue())) * 100.0f);
                }
                return 0;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Averages only the retained window of at most ten scores, not every score ever recorded.
     */
    public int averageScore(int category) {
        try {
            if (this.recentScores.containsKey(Integer.valueOf(category))) {
                ArrayList<Integer> recent = this.recentScores.get(Integer.valueOf(category));
                if (recent != null) {
                    return average(recent);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int averageTiming(int category) {
        try {
            if (this.recentTimings.containsKey(Integer.valueOf(category))) {
                ArrayList<Integer> recent = this.recentTimings.get(Integer.valueOf(category));
                if (recent != null) {
                    return average(recent);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Integer division truncates, so [3, 4] averages to 3. An empty list returns the starting sum
     * of 0.
     */
    public final int average(List<Integer> ints) {
        Integer sum = Integer.valueOf(0);
        try {
            if (!ints.isEmpty()) {
                for (Integer i : ints) {
                    sum = Integer.valueOf(sum.intValue() + i.intValue());
                }
                return sum.intValue() / ints.size();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return sum.intValue();
    }
}

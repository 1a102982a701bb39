/*
 * Looks up a track by title through an HTTP JSON service and keeps the first result whose artist
 * and title words all occur in the caller's title and artist. The constructor does the request and
 * matching, and the fields and getters expose the outcome. The URL is built from a resource prefix
 * plus a normalized title, and HttpClient.fetchBody returns the body. Every failure is printed and
 * swallowed, so callers check isMatched or the null fields rather than catching exceptions.
 */
package app.connect.probe;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfo {
    public String songTitle = null;
    public String artistName = null;
    public String albumName = null;
    public boolean matched = false;
    public String urlTemplate = null;


    /**
     * Any failure, whether network, JSON or another Throwable, is printed and not rethrown. The
     * fields keep whatever values they had reached at that point.
     */
    public TrackInfo(String trackTitle, String fallbackArtist) {

        String normalizedTrackTitle = NeededBeginningsDictionarycom.normalizeSearchKey(trackTitle, true, false);
        // Matching tests whether each result word is a substring of this lowercased text. Title
        // "Hello" with artist "Adele" gives "hello adele", which matches the word "adele" and also
        // a fragment such as "del".
        String combinedInput = trackTitle.toLowerCase(Locale.ENGLISH) + (fallbackArtist != null ? Constants.SPACE + fallbackArtist.toLowerCase(Locale.ENGLISH) : Constants.EMPTY);
        String url = StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.BellBackgroundSeconds) + normalizedTrackTitle;
        try {
            JSONObject response = new JSONObject(HttpClient.fetchBody(url));
            int count = response.getInt(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.HadFlacNokiadevelopedPreset));
            // A zero count leaves matched false and the fields null.
            if (count == 0) {
                songTitle = null;
                artistName = null;
                albumName = null;
            }else {
                String ignoredWord = StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TechnologyFilenamesSipura);
                JSONArray jsonArray = response.getJSONArray(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorthMovieLearnedKagan));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject track = jsonArray.getJSONObject(i);
                    String artist = NeededBeginningsDictionarycom.normalizeName(track.getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.KaraokeTextingActivateFormatRings)), false);
                    String[] artistParts = artist.split(Constants.SPACE);
                    matched = true;
                    // Artist words are checked only when the service returned more than one
                    // result, so a single result passes this step whatever its artist.
                    if (jsonArray.length() > 1){
                        for (String artistPart : artistParts){
                            if (!artistPart.equals(ignoredWord) && !combinedInput.contains(artistPart)){
                                matched = false;
                                break;
                            }
                        }
                    }
                    if (matched) {
                        // Title words are checked only when the artist has at most two words. A
                        // longer artist name that passed the artist check is accepted without a
                        // title check.
                        if (artistParts.length <= 2){
                            String title = NeededBeginningsDictionarycom.normalizeName(track.getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TelephoneSoftbankScott)), false);
                            String[] titleParts = title.split(Constants.SPACE);
                            for (String titlePart : titleParts){
                                // Parts equal to ignoredWord are ignored, so they
                                // never cause a mismatch.
                                if (!titlePart.equals(ignoredWord) && !combinedInput.contains(titlePart)){
                                    matched = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (matched) {
                        // The stored values are the raw strings from the result, not the
                        // normalized ones used in matching.
                        songTitle = track.getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TelephoneSoftbankScott));
                        artistName = track.getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.KaraokeTextingActivateFormatRings));
                        albumName = track.getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ManyNowWarbling));
                        urlTemplate = track.getString(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ExtensionElectromagneticSong));
                        matched = true;
                        // The loop stops at the first match, so results are taken in the service's
                        // order. If none matches, the last one tried leaves matched false.
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception|Error e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public String formatUrl(int size){
        if (StringUtils.isNotEmpty(urlTemplate)) {
            // Every occurrence of the placeholder becomes size, separator, size, e.g. size 3 gives
            // "3" + separator + "3". It returns null when the check on urlTemplate fails.
            return urlTemplate.replace(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.AuditoryPretripRng), size + StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.LongMmfMonday) + size);
        }
        return null;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getArtistName() {
        return artistName;
    }

    public boolean isMatched() {
        return matched;
    }
}

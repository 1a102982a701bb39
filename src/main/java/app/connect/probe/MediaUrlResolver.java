/*
 * Turns the sourceUrl of a DownloadItem into a direct media URL by trying one of several remote
 * lookups, each a static try* method that writes its outcome into fields of the item and returns
 * whether it produced a syntactically valid URL. Most lookups follow the same shape: a first
 * request yields a token or id, a status endpoint is then polled with a retry counter that is
 * reset whenever the reply changes, and the final URL is read from the last reply and checked with
 * isValidUrl. fetchParameterMap and fetchParameterMapAlt build the header maps that the
 * cookie-based lookups send, and reverseAndEncode with toHexDigest builds the id used by
 * pollForRedirectUrl. Every call blocks on network I/O and several sleep between polls, so callers
 * must run them off any thread that must stay responsive. Every endpoint, key and fixed value is
 * read from string resources through StringResources.getString with the given Context.
 */
package app.connect.probe;

import android.content.Context;
import android.os.Build;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import m.g.a.a.n.e;
import m.g.a.a.u.a_2;
import m.g.a.a.u.b;
import m.g.a.a.u.c;
import m.g.a.a.u.i;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so the DownloadItem passed in is the only state shared between calls; running two
 * lookups on the same item lets the later one overwrite format, resolvedUrl or alternateUrl set by
 * the earlier one.
 */
public class MediaUrlResolver {

    /**
     * Tries the first lookup service. It sets item.format to 0, and on success stores the URL in
     * item.resolvedUrl. It returns false at once on API 19 and below, with index 0 passed to
     * toggleIdInList to match the state value.
     */
    public static boolean tryPrimaryLookup(Context ctx, DownloadItem item) throws IOException, JSONException, InterruptedException {
        // Set before the version check, so even the early return on old devices leaves format 0 on
        // the item.
        item.format = 0;

        // KITKAT is API 19, so only API 20 and above reach the network code.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            NeededBeginningsDictionarycom.toggleIdInList(ctx, 0, true);
            return false;
        } else {
            // urlA serves the first start-and-poll step, urlB the single middle request and urlC
            // the second start-and-poll step.
            String urlA = StringResources.getString(ctx, R.string.LandlineWorldsReferArchived);
            String urlB = StringResources.getString(ctx, R.string.LibrariesExpandedVorbisSlcReferences);
            String urlC = StringResources.getString(ctx, R.string.ConnectsSonyVesamatti);

            // The same header map is sent with every request in this method.
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put(StringResources.getString(ctx, R.string.InformationChanceDoorbell),
                    StringResources.getString(ctx, R.string.ShouldContainedDoorbell));

            // The two fields sent as 0 are the same keys the reply uses for the state and
            // networkInfo values read below, so the first request starts the state at 0.
            Map<String, String> sentData = new HashMap<>();
            sentData.put(StringResources.getString(ctx, R.string.ProducedUsedOtherSolidstateEmail), String.valueOf(0));
            sentData.put(StringResources.getString(ctx, R.string.CnetConnectionsAlso), String.valueOf(0));
            sentData.put(StringResources.getString(ctx, R.string.SaaTypicallyMacroAroundSlc), item.sourceUrl);

            // A reply that is not a JSON object makes the constructor throw JSONException, which
            // is passed to the caller rather than turned into false.
            String reply = HttpClient.postJson(urlA, new JSONObject(sentData), requestHeaders);
            JSONObject result = new JSONObject(reply);

            // The state is read with getInt and turned into a string so it can be compared with
            // "-1"; a missing key throws JSONException.
            String operationState = String.valueOf(result.getInt(StringResources.getString(ctx, R.string.CnetConnectionsAlso)));
            String networkInfo = result.getString(StringResources.getString(ctx, R.string.ProducedUsedOtherSolidstateEmail));
            String replyId = result.getString(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective));

            // The counter counts unchanged replies: 20 identical replies in a row end the loop,
            // but each changed reply resets it to 20, so the loop keeps going for as long as
            // replies keep changing and state is not -1.
            int attempts = 20;
            while (attempts > 0 && !operationState.equals(String.valueOf(-1))) {
                // Each round sends back the latest state, networkInfo and replyId, so the service
                // sees the values it returned last.
                sentData.put(StringResources.getString(ctx, R.string.CnetConnectionsAlso), operationState);
                sentData.put(StringResources.getString(ctx, R.string.ProducedUsedOtherSolidstateEmail), networkInfo);
                sentData.put(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective), replyId);

                String response = HttpClient.postJson(urlA, new JSONObject(sentData), requestHeaders);
                // Only a reply that differs from the last one updates reply and resets the
                // counter; the else branch re-parses the unchanged reply, which yields the same
                // three values again.
                if (!reply.equals(response)) {
                    result = new JSONObject(response);
                    reply = response;
                    operationState = String.valueOf(result.getInt(StringResources.getString(ctx, R.string.CnetConnectionsAlso)));
                    networkInfo = result.getString(StringResources.getString(ctx, R.string.ProducedUsedOtherSolidstateEmail));
                    replyId = result.getString(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective));
                    attempts = 20;
                } else {
                    result = new JSONObject(reply);
                    operationState = String.valueOf(result.getInt(StringResources.getString(ctx, R.string.CnetConnectionsAlso)));
                    networkInfo = result.getString(StringResources.getString(ctx, R.string.ProducedUsedOtherSolidstateEmail));
                    replyId = result.getString(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective));
                }
                // Checked after the update so a state of -1 ends the loop before the counter is
                // decremented; when the counter runs out instead, the method carries on with
                // whatever replyId it last read.
                if (operationState.equals(String.valueOf(-1))) {
                    break;
                }
                attempts--;
            }

            // A fresh map, so the middle request carries only replyId and the source URL, not the
            // state fields from the poll.
            sentData = new HashMap<>();
            sentData.put(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective), replyId);
            // Lowercasing with Locale.ENGLISH keeps the key the same on every device; the default
            // locale could map letters differently, as Turkish does with I.
            sentData.put(StringResources.getString(ctx, R.string.RegionBelllikePlay).toLowerCase(Locale.ENGLISH), item.sourceUrl);

            reply = HttpClient.postJson(urlB, new JSONObject(sentData), requestHeaders);
            result = new JSONObject(reply);

            // The duration value sent to urlC is the reply field, then a fixed resource string,
            // then a literal 0, joined in that order.
            String duration = result.getString(StringResources.getString(ctx, R.string.SecondsForCalled))
                    + StringResources.getString(ctx, R.string.InterfaceCocreatedCnn)
                    + "0";

            String titleId = result.getString(StringResources.getString(ctx, R.string.CharacteristicsSpeechWorks));
            // Drops the last two characters, so a value of "abc12" becomes "abc"; a value shorter
            // than two characters throws StringIndexOutOfBoundsException.
            titleId = titleId.substring(0, titleId.length() - 2);

            sentData = new HashMap<>();
            // The second step starts again from state 0, as the first one did.
            sentData.put(StringResources.getString(ctx, R.string.CnetConnectionsAlso), String.valueOf(0));
            sentData.put(StringResources.getString(ctx, R.string.DevelopedManufacturedBeing), titleId);
            sentData.put(StringResources.getString(ctx, R.string.HornAtopTheseComposition), duration);

            String reply1 = HttpClient.postJson(urlC, new JSONObject(sentData), requestHeaders);
            JSONObject result1 = new JSONObject(reply1);

            String status = String.valueOf(result1.getInt(StringResources.getString(ctx, R.string.CnetConnectionsAlso)));
            String resolvedId = result1.getString(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective));
            String resolvedDuration = result1.getString(StringResources.getString(ctx, R.string.HornAtopTheseComposition));

            // The id and duration from the first reply stay fixed for the whole poll below.
            // Only the status field is refreshed each round.
            sentData.put(StringResources.getString(ctx, R.string.GovernmentAsahicomSelective), resolvedId);
            sentData.put(StringResources.getString(ctx, R.string.HornAtopTheseComposition), resolvedDuration);

            // Same counting as the first loop: 20 identical replies in a row end it, a changed
            // reply resets it, and -1 ends it at once.
            int attempts1 = 20;
            while (attempts1 > 0 && !status.equals(String.valueOf(-1))) {
                sentData.put(StringResources.getString(ctx, R.string.CnetConnectionsAlso), status);

                String response = HttpClient.postJson(urlC, new JSONObject(sentData), requestHeaders);
                if (!reply1.equals(response)) {
                    result1 = new JSONObject(response);
                    reply1 = response;
                    status = String.valueOf(result1.getInt(StringResources.getString(ctx, R.string.CnetConnectionsAlso)));
                    attempts1 = 20;
                } else {
                    result1 = new JSONObject(reply1);
                    status = String.valueOf(result1.getInt(StringResources.getString(ctx, R.string.CnetConnectionsAlso)));
                }
                if (status.equals(String.valueOf(-1))) {
                    break;
                }
                attempts1--;
            }
            // Read from the last reply whether the loop ended on -1 or on the counter, so a
            // missing key here throws JSONException instead of returning false.
            String urlCandidate = result1.getString(StringResources.getString(ctx, R.string.SaaTypicallyMacroAroundSlc));
            // isValidUrl only checks syntax; nothing here checks that the URL answers.
            if (isValidUrl(urlCandidate)) {
                item.resolvedUrl = urlCandidate;
                return true;
            } else return false;
        }
    }

    /**
     * Tries the second service and sets item.format to 1. On success it fills resolvedUrl, marks
     * the item found and records the time with System.currentTimeMillis.
     */
    public static boolean trySecondaryLookup(Context context, DownloadItem item) throws JSONException, IOException, InterruptedException, e {
        // Set first so the item records this lookup even when the first request returns null.
        item.format = 1;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> form = new HashMap<>();

        headers.put(StringResources.getString(context, R.string.InformationChanceDoorbell),
                StringResources.getString(context, R.string.VoltsFormatseditRingtripGuideApples));
        // The first form carries the source URL and a fixed mode value; tryAlternateLookup sends
        // the same form with another mode value.
        form.put(StringResources.getString(context, R.string.NumbersInputAmericaNoteRooting), item.sourceUrl);
        form.put(StringResources.getString(context, R.string.LogicBaseAndy),
                StringResources.getString(context, R.string.NormallyCacheQualcomm));

        // postForm can return null; in that case the method returns false without touching
        // resolvedUrl.
        String reply = HttpClient.postForm(StringResources.getString(context, R.string.EachAppleNeeded), form, headers);
        if (reply != null) {
            JSONObject result = new JSONObject(reply);
            String token = result.getString(StringResources.getString(context, R.string.CultureNumbersInstalled));

            form = new HashMap<>();
            // The second request names the item by item.id, not by sourceUrl, and passes the token
            // from the first reply.
            form.put(StringResources.getString(context, R.string.IndicationDependentFrequencyMixesRealtone), item.id);
            form.put(StringResources.getString(context, R.string.MenUseGamesShould), token);

            reply = HttpClient.postForm(StringResources.getString(context, R.string.MagazineConnectionGovernmentTelevisionWidely), form, headers);
            if (reply == null) return false;
            result = new JSONObject(reply);

            // Polls every 2 seconds; a null or unchanged reply only uses up an attempt. A changed
            // reply resets the counter to 10, but the decrement below still runs, so 9 more
            // unchanged polls (about 18 seconds) are allowed after each change.
            int attempts = 10;
            // get returns an Object compared with equals against a String, so only a string value
            // equal to the resource string ends the loop early; a missing key throws
            // JSONException.
            while (attempts > 0 && !result.get(StringResources.getString(context, R.string.CompositionDigitalSpecialSubscribersChime)).equals(StringResources.getString(context, R.string.ReleasedLikeConnects))) {
                Thread.sleep(2000);
                String newReply = HttpClient.postForm(StringResources.getString(context, R.string.MagazineConnectionGovernmentTelevisionWidely), form, headers);
                if (newReply != null && !newReply.equals(reply)) {
                    result = new JSONObject(newReply);
                    reply = newReply;
                    attempts = 10;
                }
                attempts--;
            }

            // Taken from the last reply even when the counter ran out.
            String resolvedUrl = result.getString(StringResources.getString(context, R.string.DateToneoriginalMemphisReceiveInformation));
            if (isValidUrl(resolvedUrl)) {
                item.resolvedUrl = resolvedUrl;
                item.found = true;
                // Only this lookup records the time of success in resolvedAtMillis.
                item.resolvedAtMillis = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the third service and sets item.format to 2. It gives up on API 19 and below, like the
     * first lookup. On success it sets resolvedUrl and redirectFound.
     */
    public static boolean tryTertiaryLookup(Context ctx, DownloadItem item) throws IOException, JSONException, InterruptedException, e {
        // Set before the version check, as in the other numbered lookups.
        item.format = 2;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            NeededBeginningsDictionarycom.toggleIdInList(ctx, 2, true);
            return false;
        } else {
            // The map returned here carries the header values scraped by fetchParameterMap. The
            // two extra entries are added on top of it. Without a parameter page (null) the
            // lookup fails.
            Map<String, String> options = fetchParameterMap(ctx);
            if (options == null) return false;
            Map<String, String> payload = new HashMap<>();

            // The body of the start request is a fixed mode value and the source URL; the headers
            // are the options map.
            payload.put(StringResources.getString(ctx, R.string.LookStartedMelodyGovernmentMen),
                    StringResources.getString(ctx, R.string.NormallyCacheQualcomm));
            payload.put(StringResources.getString(ctx, R.string.SaaTypicallyMacroAroundSlc), item.sourceUrl);

            // These two entries replace any entries with the same keys that fetchParameterMap put
            // in the map.
            options.put(StringResources.getString(ctx, R.string.InformationChanceDoorbell),
                    StringResources.getString(ctx, R.string.ShouldContainedDoorbell));
            options.put(StringResources.getString(ctx, R.string.TimeProvidersSaaProtocol),
                    StringResources.getString(ctx, R.string.WorldPermittedDigitalphoneCharmsProximity));

            String rawResponse = HttpClient.postFormWithCookies(StringResources.getString(ctx, R.string.AacSendsKoreamadeConsectReceive), payload, options);
            JSONObject parsedResponse = new JSONObject(rawResponse);
            // The reply must contain a nested object under this key or getJSONObject throws
            // JSONException.
            JSONObject dataBlock = parsedResponse.getJSONObject(StringResources.getString(ctx, R.string.LessWroteTrigger));

            Map<String, String> metaData = new HashMap<>();
            Iterator<String> iterator = dataBlock.keys();
            // Only string values are copied, so numbers, booleans and nested objects in the data
            // block are left out of metaData.
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = dataBlock.get(key);
                if (value instanceof String) {
                    metaData.put(key, (String) value);
                }
            }

            // Without the token key the method returns false after the start request.
            if (metaData.containsKey(StringResources.getString(ctx, R.string.YamahaGeneratedWebsiteRingtonenet))) {
                String tokenKey = metaData.get(StringResources.getString(ctx, R.string.YamahaGeneratedWebsiteRingtonenet));
                // The token is appended to the base URL as it is, without URL encoding.
                String response = HttpClient.fetchBodyWithCookieHeaders(StringResources.getString(ctx, R.string.DownloadableSelectiveCustomersQuacksBillion) + tokenKey, options);
                JSONObject pollingResponse = new JSONObject(response);
                JSONObject pollingData = pollingResponse.getJSONObject(StringResources.getString(ctx, R.string.LessWroteTrigger));

                // lastStatus starts as null, so the first poll always counts as a change and sets
                // retries to 20; the starting value 6 therefore never limits the loop. After that
                // the loop ends on the wanted status or after 20 polls in a row with the same
                // status, about 40 seconds.
                int retries = 6;
                String lastStatus = null;
                // The status is read before retries is checked, so a reply missing the status key
                // throws JSONException even on the last round.
                while (!pollingData.getString(StringResources.getString(ctx, R.string.WorldsDrivingMarketBellsStarted)).equals(StringResources.getString(ctx, R.string.SentCampaignsApocalypseAllowed)) && retries > 0) {
                    Thread.sleep(2000);
                    retries--;
                    String newResponse = HttpClient.fetchBodyWithCookieHeaders(StringResources.getString(ctx, R.string.DownloadableSelectiveCustomersQuacksBillion) + tokenKey, options);
                    pollingResponse = new JSONObject(newResponse);
                    pollingData = pollingResponse.getJSONObject(StringResources.getString(ctx, R.string.LessWroteTrigger));

                    String currentStatus = pollingData.getString(StringResources.getString(ctx, R.string.WorldsDrivingMarketBellsStarted));
                    if (!currentStatus.equals(lastStatus)) {
                        lastStatus = currentStatus;
                        retries = 20;
                    }
                }

                // Read from the last reply even when the retries ran out.
                String resolvedUrl = pollingData.getString(StringResources.getString(ctx, R.string.MessageVariedRingsWorkingList));
                if (isValidUrl(resolvedUrl)) {
                    item.resolvedUrl = resolvedUrl;
                    // This lookup sets redirectFound, not found.
                    item.redirectFound = true;
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Tries the fourth service and sets item.format to 3. The source URL is URL-encoded into a
     * format template, and a single-value group is pulled from the first page with a regex.
     */
    public static boolean tryFormattedLookup(Context context, DownloadItem item) throws JSONException, IOException, InterruptedException, e {
        // Set before the version check, like the other numbered lookups.
        item.format = 3;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            NeededBeginningsDictionarycom.toggleIdInList(context, 3, true);
            return false;
        } else {
            // The charset name comes from a resource; a name the platform does not know throws
            // UnsupportedEncodingException, which is an IOException and leaves the method.
            String requestUrl = String.format(
                    StringResources.getString(context, R.string.KwsBellcoreTwoImelody),
                    URLEncoder.encode(item.sourceUrl, StringResources.getString(context, R.string.OnlineDealsSpecial))
            );

            Object[] responsePair = HttpClient.fetchBodyAndHeader(
                    requestUrl,
                    StringResources.getString(context, R.string.SpecificallyStephanieThirdparty)
            );

            // A null result or a result without exactly a body and a header list ends the lookup
            // with false.
            if (responsePair == null || responsePair.length != 2) {
                return false;
            }

            // The pattern must define capture group 1, or group(1) below throws
            // IndexOutOfBoundsException.
            Pattern pattern = Pattern.compile(StringResources.getString(context, R.string.SpecificSupportedCnnTools));
            Matcher matcher = pattern.matcher((String) responsePair[0]);
            if (!matcher.find()) {
                return false;
            }

            String extractedValue = matcher.group(1);
            responsePair[0] = extractedValue;

            // The form for the start request holds fixed values 0, 10, 0 and 128, a fixed resource
            // string, the source URL, item.id and the value pulled by the regex.
            Map<String, String> metaData = new HashMap<>();
            metaData.put(StringResources.getString(context, R.string.ExcerptsFormatDevices), String.valueOf(0));
            metaData.put(StringResources.getString(context, R.string.VariationRangHertz), String.valueOf(10));
            metaData.put(StringResources.getString(context, R.string.NationalSwitchingAgency), String.valueOf(0));
            metaData.put(StringResources.getString(context, R.string.FccBackManFormatsGraphics), StringResources.getString(context, R.string.WorldwideCommercialNotesElectronicLicensing));
            metaData.put(StringResources.getString(context, R.string.SaaTypicallyMacroAroundSlc), item.sourceUrl);
            metaData.put(StringResources.getString(context, R.string.IndicationDependentFrequencyMixesRealtone), item.id);
            metaData.put(StringResources.getString(context, R.string.ComparisonLessDistributionThumb), extractedValue);
            metaData.put(StringResources.getString(context, R.string.EncountersBluetoothBloggingAppliesExtension), String.valueOf(128));

            Map<String, String> headerData = new HashMap<>();
            // Each header line is cut to its name, the delimiter and the value up to the first
            // terminator (the whole value when it has none), and then Constants.SPACE is appended.
            // A line with no delimiter throws here. That exception is not caught, unlike in
            // fetchParameterMap.
            if (responsePair[1] != null) {
                StringBuilder builder = new StringBuilder();
                // The header list is cast unchecked; an element that is not a String throws
                // ClassCastException when the loop reaches it.
                for (String line : (List<String>) responsePair[1]) {
                    String[] parts = line.split(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService));
                    builder.append(parts[0]).append(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService));
                    int end = parts[1].indexOf(StringResources.getString(context, R.string.RingersApplesHigh));
                    builder.append(end < 0 ? parts[1] : parts[1].substring(0, end));
                    builder.append(StringResources.getString(context, R.string.RingersApplesHigh));
                    builder.append(Constants.SPACE);
                }
                headerData.put(StringResources.getString(context, R.string.AroundBlueReleaseData), builder.toString());
                // The same joined string is sent as a header and kept on the item in customHeader.
                item.customHeader = builder.toString();
            }

            // The request URL built above is sent as a header value under the same key that
            // fetchParameterMap fills with its first page URL.
            headerData.put(StringResources.getString(context, R.string.LicensingXhtmlmpCycle), requestUrl);
            headerData.put(StringResources.getString(context, R.string.InformationChanceDoorbell),
                    StringResources.getString(context, R.string.VoltsFormatseditRingtripGuideApples));

            String postResponse = HttpClient.postFormWithCookies(
                    StringResources.getString(context, R.string.ConductorsBlueDisconnectNetworks),
                    metaData,
                    headerData
            );

            JSONObject postJson = new JSONObject(postResponse);
            // The status URL is built from the token read here; a missing key throws
            // JSONException.
            String token = postJson.getString(StringResources.getString(context, R.string.ConnectionsDevelopmentCamera));

            // The template is filled with the token and the current time in milliseconds, so each
            // poll below asks for a different URL.
            String getResponse = HttpClient.fetchBodyWithCookieHeaders(
                    String.format(
                            StringResources.getString(context, R.string.ArchivedImmediatelyMenSourcesSubscriber),
                            token,
                            System.currentTimeMillis()
                    ),
                    headerData
            );

            JSONObject getJson = new JSONObject(getResponse);
            // Unlike the other loops, the counter is only decremented on an unchanged reply and
            // reset to 20 on a changed one, with 1 second between polls, so the loop stops after
            // about 20 seconds without change. The status is compared ignoring case.
            int retries = 20;
            while (!getJson.getString(StringResources.getString(context, R.string.IssueTypeWasteSystemAccording)).equalsIgnoreCase(StringResources.getString(context, R.string.ToolsQcpVacDoremi))) {
                if (retries <= 0) break;
                Thread.sleep(1000);
                String nextGetResponse = HttpClient.fetchBodyWithCookieHeaders(
                        String.format(
                                StringResources.getString(context, R.string.ArchivedImmediatelyMenSourcesSubscriber),
                                token,
                                System.currentTimeMillis()
                        ),
                        headerData
                );

                if (!nextGetResponse.equals(getResponse)) {
                    getResponse = nextGetResponse;
                    retries = 20;
                } else {
                    retries--;
                }

                // Re-parsed every round, even when getResponse did not change.
                getJson = new JSONObject(getResponse);
            }

            // The key used for the final URL is the same one the form uses to send the source URL.
            String resolvedUrl = getJson.getString(StringResources.getString(context, R.string.SaaTypicallyMacroAroundSlc));
            if (isValidUrl(resolvedUrl)) {
                item.resolvedUrl = resolvedUrl;
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Scans the page fetched for sourceUrl for the first link whose lowercased text equals a
     * resource string and returns true when the URL that link gives passes isValidUrl. The
     * keepResolvedUrl flag decides whether the match becomes resolvedUrl or goes to previousUrl,
     * with resolvedUrl left as it was.
     */
    public static boolean tryFindMatchingLink(Context context, DownloadItem item, boolean keepResolvedUrl) throws InterruptedException, e, IOException {
        String foundUrl = null, savedUrl = null;

        // With keepResolvedUrl the current resolvedUrl is saved so that it can be restored later.
        // When it is false, resolvedUrl is cleared and format is set to 4 before the fetch.
        if (keepResolvedUrl) {
            savedUrl = item.resolvedUrl;
        } else {
            // foundUrl is still null here, so resolvedUrl is cleared; when no link matches, the
            // method returns false and resolvedUrl stays null.
            item.resolvedUrl = foundUrl;
            item.format = 4;
        }

        c doc = ConnectionFactory.getService(0).j(item.sourceUrl);
        doc.b();

        List<a_2> links = doc.o();
        // toLowerCase() uses the default locale and the resource string is compared as it is, so
        // the resource must already be lowercase for any link to match.
        String requiredText = StringResources.getString(context, R.string.SipuraLocalCommerce);
        for (b link : links) {
            String text = link.c().toString().toLowerCase();
            if (text.equals(requiredText)) {
                foundUrl = link.e();
                // The first matching link wins; later links with the same text are not looked at.
                break;
            }
        }

        // isValidUrl(null) is false, so the no-match case falls through to false.
        if (isValidUrl(foundUrl)) {
            item.resolvedUrl = foundUrl;
            // With keepResolvedUrl the found link goes to previousUrl, and resolvedUrl gets back the
            // value it had on entry. The assignment just above is overwritten.
            if (keepResolvedUrl) {
                item.previousUrl = foundUrl;
                item.resolvedUrl = savedUrl;
            }
            return true;
        }
        return false;
    }


    /**
     * This works like tryTertiaryLookup but with other endpoints and parameter source. It does not
     * touch item.format, and it writes to alternateUrl instead of resolvedUrl.
     */
    public static boolean tryParameterLookup(Context ctx, DownloadItem item) throws IOException, JSONException, InterruptedException, e {
        // A null map means the first parameter page could not be fetched, and the lookup ends
        // before any request to the lookup service.
        Map<String, String> params = fetchParameterMapAlt(ctx);
        if (params == null) return false;
        Map<String, String> sent = new HashMap<>();
        // The mode value differs from the one tryTertiaryLookup sends, while the field keys are
        // the same.
        sent.put(StringResources.getString(ctx, R.string.LookStartedMelodyGovernmentMen),
                StringResources.getString(ctx, R.string.LicenseUsesRootingSendmeAlong));
        sent.put(StringResources.getString(ctx, R.string.SaaTypicallyMacroAroundSlc), item.sourceUrl);

        // These two entries replace any entries with the same keys from fetchParameterMapAlt.
        params.put(StringResources.getString(ctx, R.string.InformationChanceDoorbell), StringResources.getString(ctx, R.string.ShouldContainedDoorbell));
        params.put(StringResources.getString(ctx, R.string.TimeProvidersSaaProtocol),
                StringResources.getString(ctx, R.string.WorldPermittedDigitalphoneCharmsProximity));

        // The start endpoint differs from tryTertiaryLookup, and so does the status base URL used
        // below; the reply layout read here is the same.
        String postResult = HttpClient.postFormWithCookies(StringResources.getString(ctx, R.string.PortalRingersMemphisGiveContent), sent, params);
        JSONObject postJSON = new JSONObject(postResult);
        JSONObject dataObj = postJSON.getJSONObject(StringResources.getString(ctx, R.string.LessWroteTrigger));

        Map<String, String> parsedData = new HashMap<>();
        Iterator<String> keys = dataObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = dataObj.get(key);
            if (value instanceof String) {
                parsedData.put(key, (String) value);
            }
        }

        if (parsedData.containsKey(StringResources.getString(ctx, R.string.YamahaGeneratedWebsiteRingtonenet))) {
            String uuid = parsedData.get(StringResources.getString(ctx, R.string.YamahaGeneratedWebsiteRingtonenet));
            String getResult = HttpClient.fetchBodyWithCookieHeaders(StringResources.getString(ctx, R.string.CultureMachineConnections) + uuid, params);
            JSONObject getJSON = new JSONObject(getResult);
            JSONObject getData = getJSON.getJSONObject(StringResources.getString(ctx, R.string.LessWroteTrigger));

            // As in tryTertiaryLookup, the first poll always resets retries to 20 because
            // lastStatus starts as null; the loop ends on the wanted status or after 20 polls with
            // the same status, about 40 seconds.
            int retries = 6;
            String lastStatus = null;
            while (!getData.getString(StringResources.getString(ctx, R.string.WorldsDrivingMarketBellsStarted)).equals(StringResources.getString(ctx, R.string.SentCampaignsApocalypseAllowed)) && retries > 0) {
                Thread.sleep(2000);
                retries--;
                String check = HttpClient.fetchBodyWithCookieHeaders(StringResources.getString(ctx, R.string.CultureMachineConnections) + uuid, params);
                getJSON = new JSONObject(check);
                getData = getJSON.getJSONObject(StringResources.getString(ctx, R.string.LessWroteTrigger));

                String currentStatus = getData.getString(StringResources.getString(ctx, R.string.WorldsDrivingMarketBellsStarted));
                if (!currentStatus.equals(lastStatus)) {
                    lastStatus = currentStatus;
                    retries = 20;
                }
            }

            String resultUrl = getData.getString(StringResources.getString(ctx, R.string.MessageVariedRingsWorkingList));
            if (isValidUrl(resultUrl)) {
                // alternateUrl is written and resolvedUrl is left as it was, so this can run after
                // another lookup without undoing it.
                item.alternateUrl = resultUrl;
                item.redirectFound = true;
                return true;
            }
        }
        return false;
    }


    /**
     * This is the second service's flow with another mode value. It sets alternateUrl and found,
     * but leaves format and resolvedUrl unchanged.
     */
    public static boolean tryAlternateLookup(Context context, DownloadItem item) throws IOException, JSONException, InterruptedException, e {
        Map<String, String> headers = new HashMap<>();
        Map<String, String> form = new HashMap<>();

        headers.put(StringResources.getString(context, R.string.InformationChanceDoorbell),
                StringResources.getString(context, R.string.VoltsFormatseditRingtripGuideApples));
        form.put(StringResources.getString(context, R.string.NumbersInputAmericaNoteRooting), item.sourceUrl);
        // Only this mode value differs from the form that trySecondaryLookup sends.
        form.put(StringResources.getString(context, R.string.LogicBaseAndy),
                StringResources.getString(context, R.string.LicenseUsesRootingSendmeAlong));

        String response = HttpClient.postForm(StringResources.getString(context, R.string.EachAppleNeeded), form, headers);
        if (response != null) {
            JSONObject json = new JSONObject(response);
            String token = json.getString(StringResources.getString(context, R.string.CultureNumbersInstalled));

            form = new HashMap<>();
            form.put(StringResources.getString(context, R.string.IndicationDependentFrequencyMixesRealtone), item.id);
            form.put(StringResources.getString(context, R.string.MenUseGamesShould), token);

            response = HttpClient.postForm(StringResources.getString(context, R.string.MagazineConnectionGovernmentTelevisionWidely), form, headers);
            // A null second reply ends the lookup with false, as in trySecondaryLookup.
            if (response == null) return false;
            json = new JSONObject(response);

            // Same poll as trySecondaryLookup: every 2 seconds, a changed reply resets to 10 and
            // is then decremented to 9, and a null or unchanged reply uses up an attempt.
            int retries = 10;
            while (retries > 0 && !json.get(StringResources.getString(context, R.string.CompositionDigitalSpecialSubscribersChime)).equals(StringResources.getString(context, R.string.ReleasedLikeConnects))) {
                Thread.sleep(2000);
                String newResponse = HttpClient.postForm(StringResources.getString(context, R.string.MagazineConnectionGovernmentTelevisionWidely), form, headers);
                if (newResponse != null && !newResponse.equals(response)) {
                    json = new JSONObject(newResponse);
                    response = newResponse;
                    retries = 10;
                }
                retries--;
            }

            String resultUrl = json.getString(StringResources.getString(context, R.string.DateToneoriginalMemphisReceiveInformation));
            if (isValidUrl(resultUrl)) {
                item.alternateUrl = resultUrl;
                // found is set, but unlike trySecondaryLookup no resolvedAtMillis is recorded.
                item.found = true;
                return true;
            }
        }
        return false;
    }


    /**
     * Picks one link from the page fetched for sourceUrl and stores the URL it gives in
     * alternateUrl, returning whether that URL passes isValidUrl. The choice depends on whether
     * the wifi or mobile preference applies, as computed into enabled.
     */
    public static boolean tryFindTrackLink(Context context, DownloadItem item, boolean wifi, boolean mobile) throws InterruptedException, IOException, e, JSONException {
        // Cleared first so every failure path, including exceptions thrown below, leaves
        // alternateUrl null.
        item.alternateUrl = null;

        // && binds tighter than ||, so this reads (wifi preference on and wifi) or (mobile
        // preference on and mobile).
        boolean enabled = NeededBeginningsDictionarycom.isHdOnWifiEnabled(context) && wifi
                || NeededBeginningsDictionarycom.isHdOnMobileEnabled(context) && mobile;

        c doc = ConnectionFactory.getService(0).j(item.sourceUrl);
        doc.b();

        b bestLink = null;
        for (i link : doc.s()) {
            // && binds tighter than ||: a link whose g() is true is always skipped; the first
            // other link is always taken; after that a link replaces the choice only when its f()
            // equals the second resource string, or when enabled is true and its f() equals the
            // first one. The last such link wins.
            if (link.g() || bestLink != null
                    && (!enabled || !link.f().equals(StringResources.getString(context, R.string.BetweenTourHorn)))
                    && !link.f().equals(StringResources.getString(context, R.string.SandovalNovemberHealthLinksRoaming))) {
                continue;
            }
            bestLink = link;
        }

        // With no link chosen the result is null, isValidUrl gives false, and alternateUrl ends up
        // null.
        String resolvedUrl = bestLink != null ? bestLink.e() : null;
        item.alternateUrl = resolvedUrl;
        boolean valid = isValidUrl(resolvedUrl);
        if (!valid) item.alternateUrl = null;
        return valid;
    }


    /**
     * Builds a URL from a template and the encoded item id, then requests it up to 15 times. It
     * stores that URL in alternateUrl and returns true only when the reply's type matches and a
     * second request for a fixed reference id reports the expected size. The flags useAlt and
     * enableRedirect are not read.
     */
    public static boolean pollForRedirectUrl(Context ctx, DownloadItem item, boolean useAlt, boolean enableRedirect) throws InterruptedException, IOException, e, JSONException {
        item.alternateUrl = null;
        // The id is reversed and hex-encoded; reverseAndEncode shows a worked example.
        String targetId = reverseAndEncode(item.id);
        String formattedUrl = String.format(StringResources.getString(ctx, R.string.ShrinkingCloseDifferent),
                StringResources.getString(ctx, R.string.AppleSmashthetonesYou), targetId);

        final int MAX_RETRIES = 15;
        int attempts = 0;

        boolean found = false;

        // The loop ends at the first pass that finds the URL, or after 15 requests.
        while (!found && attempts < MAX_RETRIES) {
            attempts++;
            Response response = HttpClient.fetchResponse(formattedUrl);
            if (response != null && response.body() != null) {
                String contentType = response.header(StringResources.getString(ctx, R.string.InformationChanceDoorbell));
                if (contentType != null) {
                    // A reply whose type contains the first marker is read as JSON; when its flag
                    // is the string false the loop pauses 1 second before the next attempt,
                    // otherwise it retries right away.
                    if (contentType.contains(StringResources.getString(ctx, R.string.SomeCommunicateLoadSampled))) {
                        String jsonBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonBody);
                        if (jsonObject.has(StringResources.getString(ctx, R.string.ManhattanbasedCentralTruetones))
                                && jsonObject.getString(StringResources.getString(ctx, R.string.ManhattanbasedCentralTruetones)).equals(String.valueOf(false).toLowerCase())) {
                            Thread.sleep(1000L);
                        }
                    } else if (contentType.contains(StringResources.getString(ctx, R.string.AppleSmashthetonesYou))) {
                        String sizeHeader = response.header(StringResources.getString(ctx, R.string.EvolutionDownloadedBuysImplementations));
                        // The size header is parsed with Long.parseLong, so a value that is not a
                        // whole number throws NumberFormatException, which leaves the method.
                        // Replies of 5000 bytes or less never count as found.
                        if (sizeHeader != null && Long.parseLong(sizeHeader) > 5000L) {
                            // The first body is closed before response is replaced by the check
                            // request, since after that it could no longer be reached.
                            response.body().close();
                            // The check request fills the same template with the hex of a reversed
                            // fixed resource string instead of the item id.
                            response = HttpClient.fetchResponse(
                                    String.format(
                                            StringResources.getString(ctx, R.string.ShrinkingCloseDifferent),
                                            StringResources.getString(ctx, R.string.AppleSmashthetonesYou),
                                            reverseAndEncode(StringResources.getString(ctx, R.string.MediaCalledFrequencyProblemBellcore))
                                    )
                            );
                            if (response != null) {
                                String check = response.header(StringResources.getString(ctx, R.string.EvolutionDownloadedBuysImplementations));
                                if (check != null) {
                                    long checkValue = Long.parseLong(check);
                                    // Only the expected size 19125338 of the reference video
                                    // lets formattedUrl count as found.
                                    if (checkValue == 19125338L && isValidUrl(formattedUrl)) {
                                        item.alternateUrl = formattedUrl;
                                        found = true;
                                    }
                                }
                                try {
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // After the size check branch, response refers to the check reply, so this close
                // applies to that reply; any exception while closing is printed and the loop
                // continues.
                try {
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        return found;
    }


    /**
     * Reverses the characters, then hex-encodes them; for "abc" the reversed string "cba" has
     * bytes 0x63 0x62 0x61, which toHexDigest renders as 0000000000636261.
     */
    public static String reverseAndEncode(String input) throws UnsupportedEncodingException {
        return toHexDigest(new StringBuilder(input).reverse().toString());
    }

    /**
     * Gathers header values for the cookie-based tertiary lookup from two page fetches. The first
     * page supplies a cookie and a value matched by a regex; the second page is requested with
     * those as headers, and its own cookie replaces the first one in the map returned. It returns
     * null only when the first fetch fails or its body is not a String; any later failure returns
     * the partial first map.
     */
    public static Map<String, String> fetchParameterMap(Context context) throws IOException {
        String urlA = StringResources.getString(context, R.string.SomeMotorolaGenericallyMef);
        String cookieHeader = StringResources.getString(context, R.string.SpecificallyStephanieThirdparty);

        Object[] result = HttpClient.fetchBodyAndHeader(urlA, cookieHeader);
        Map<String, String> firstResultMap = new HashMap<>();

        if (result == null || !(result[0] instanceof String)) return null;

        // Without a header list, the map holds no cookie entries but the regex step below still
        // runs on the body.
        if (result.length == 2 && result[1] instanceof List) {
            List<String> headers = (List<String>) result[1];
            StringBuilder builder = new StringBuilder();
            try {
                // Only the first header line is used; an empty list throws here and is caught,
                // leaving builder empty.
                String header = headers.get(0);
                String[] parts = header.split(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService));
                String cookieName = parts[0];
                // When the value has no terminator, indexOf gives -1 and substring throws before
                // anything is appended, so the map gets an empty cookie string and no prefixed
                // entry.
                String cookieValue = parts[1].substring(0, parts[1].indexOf(StringResources.getString(context, R.string.RingersApplesHigh)));
                builder.append(cookieName)
                        .append(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService))
                        .append(cookieValue)
                        .append(StringResources.getString(context, R.string.RingersApplesHigh))
                        .append(Constants.SPACE);

                // The key is Constants.EMPTY, then X-, then the cookie name, and the value is the
                // URL-decoded cookie value.
                firstResultMap.put(
                        Constants.EMPTY + "X-" + cookieName,
                        URLDecoder.decode(cookieValue, StringResources.getString(context, R.string.OnlineDealsSpecial))
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            firstResultMap.put(StringResources.getString(context, R.string.AroundBlueReleaseData), builder.toString());
        }

        Pattern pattern = Pattern.compile(StringResources.getString(context, R.string.JuneKeyButGiven));
        Matcher matcher = pattern.matcher((String) result[0]);
        // Without a regex match the second page is skipped and the map holds at most the two
        // cookie entries.
        if (!matcher.find()) return firstResultMap;

        String urlB = StringResources.getString(context, R.string.NewNewCitationOperating);
        firstResultMap.put(StringResources.getString(context, R.string.SampleloopMelodiesDeadFaithCreated), matcher.group(1));
        firstResultMap.put(StringResources.getString(context, R.string.LicensingXhtmlmpCycle), urlA);

        // The first map, now with the regex value and the first URL, is sent as headers for the
        // second page.
        result = HttpClient.fetchBodyWithHeaders(urlB, cookieHeader, firstResultMap);
        // Any failure of the second fetch returns the first map, which already has the regex value
        // and the first URL.
        if (result == null || !(result[0] instanceof String) || result.length != 2 || !(result[1] instanceof List)) {
            return firstResultMap;
        }

        // A new map is built, so the prefixed entry from the first page is not carried over; only
        // the second page's cookie and the same regex value and first URL are returned.
        Map<String, String> secondResultMap = new HashMap<>();
        List<String> headers = (List<String>) result[1];
        StringBuilder builder = new StringBuilder();
        try {
            String header = headers.get(0);
            String[] parts = header.split(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService));
            String cookieName = parts[0];
            String cookieValue = parts[1].substring(0, parts[1].indexOf(StringResources.getString(context, R.string.RingersApplesHigh)));
            builder.append(cookieName)
                    .append(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService))
                    .append(cookieValue)
                    .append(StringResources.getString(context, R.string.RingersApplesHigh))
                    .append(Constants.SPACE);

            secondResultMap.put(
                    Constants.EMPTY + "X-" + cookieName,
                    URLDecoder.decode(cookieValue, StringResources.getString(context, R.string.OnlineDealsSpecial))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        secondResultMap.put(StringResources.getString(context, R.string.AroundBlueReleaseData), builder.toString());

        // The regex value comes from the first page's body, not the second one.
        secondResultMap.put(StringResources.getString(context, R.string.SampleloopMelodiesDeadFaithCreated), matcher.group(1));
        secondResultMap.put(StringResources.getString(context, R.string.LicensingXhtmlmpCycle), urlA);

        return secondResultMap;
    }

    /**
     * Same steps and fallbacks as fetchParameterMap, with another first page URL and another
     * second page URL; it serves tryParameterLookup.
     */
    public static Map<String, String> fetchParameterMapAlt(Context context) throws IOException {
        String urlA = StringResources.getString(context, R.string.CombiningMarketingWhileBanking);
        String cookieHeader = StringResources.getString(context, R.string.SpecificallyStephanieThirdparty);

        Object[] result = HttpClient.fetchBodyAndHeader(urlA, cookieHeader);
        Map<String, String> firstResultMap = new HashMap<>();

        if (result == null || !(result[0] instanceof String)) return null;

        if (result.length == 2 && result[1] instanceof List) {
            List<String> headers = (List<String>) result[1];
            StringBuilder builder = new StringBuilder();
            try {
                String header = headers.get(0);
                String[] parts = header.split(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService));
                String cookieName = parts[0];
                String cookieValue = parts[1].substring(0, parts[1].indexOf(StringResources.getString(context, R.string.RingersApplesHigh)));
                builder.append(cookieName)
                        .append(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService))
                        .append(cookieValue)
                        .append(StringResources.getString(context, R.string.RingersApplesHigh))
                        .append(Constants.SPACE);

                firstResultMap.put(
                        Constants.EMPTY + "X-" + cookieName,
                        URLDecoder.decode(cookieValue, StringResources.getString(context, R.string.OnlineDealsSpecial))
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            firstResultMap.put(StringResources.getString(context, R.string.AroundBlueReleaseData), builder.toString());
        }

        Pattern pattern = Pattern.compile(StringResources.getString(context, R.string.JuneKeyButGiven));
        Matcher matcher = pattern.matcher((String) result[0]);
        // Without a regex match the second page is skipped, as in fetchParameterMap.
        if (!matcher.find()) return firstResultMap;

        String urlB = StringResources.getString(context, R.string.EncodingNrtSaaConsist);
        firstResultMap.put(StringResources.getString(context, R.string.SampleloopMelodiesDeadFaithCreated), matcher.group(1));
        firstResultMap.put(StringResources.getString(context, R.string.LicensingXhtmlmpCycle), urlA);

        result = HttpClient.fetchBodyWithHeaders(urlB, cookieHeader, firstResultMap);
        if (result == null || !(result[0] instanceof String) || result.length != 2 || !(result[1] instanceof List)) {
            return firstResultMap;
        }

        Map<String, String> secondResultMap = new HashMap<>();
        List<String> headers = (List<String>) result[1];
        StringBuilder builder = new StringBuilder();
        try {
            String header = headers.get(0);
            String[] parts = header.split(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService));
            String cookieName = parts[0];
            String cookieValue = parts[1].substring(0, parts[1].indexOf(StringResources.getString(context, R.string.RingersApplesHigh)));
            builder.append(cookieName)
                    .append(StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService))
                    .append(cookieValue)
                    .append(StringResources.getString(context, R.string.RingersApplesHigh))
                    .append(Constants.SPACE);

            secondResultMap.put(
                    Constants.EMPTY + "X-" + cookieName,
                    URLDecoder.decode(cookieValue, StringResources.getString(context, R.string.OnlineDealsSpecial))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As in fetchParameterMap, a header line that fails to parse leaves an empty cookie string
        // here and no prefixed entry.
        secondResultMap.put(StringResources.getString(context, R.string.AroundBlueReleaseData), builder.toString());

        secondResultMap.put(StringResources.getString(context, R.string.SampleloopMelodiesDeadFaithCreated), matcher.group(1));
        secondResultMap.put(StringResources.getString(context, R.string.LicensingXhtmlmpCycle), urlA);

        return secondResultMap;
    }


    public static boolean isValidUrl(String url) {
        if (url != null) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


    public static String toHexDigest(String s) throws UnsupportedEncodingException {
        // Signum 1 makes the bytes a non-negative big-endian number, so the result never has a
        // minus sign and leading zero bytes add no digits.
        BigInteger bigInt = new BigInteger(1, s.getBytes(Constants.EMPTY + "ASCII"));
        String format = Constants.EMPTY + "%016x";
        // The %016x conversion writes lowercase hex zero-padded to at least 16 digits; input
        // longer than 8 bytes gives two digits per byte with no padding.
        return String.format(format, bigInt);
    }

}

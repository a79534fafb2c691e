/*
 * Tracks the telephone calls of one logged-in mailbox user by turning named server events with
 * tag-delimited payloads into Call objects, and turns user actions on those calls back into
 * tag-delimited command strings. handle() first lets perlustrate() absorb login and location
 * events; after that it acts only while the desktop capability is CTI or UC. It parses the payload
 * with parseParams, finds the matching Call through one of several lookup strategies, changes it,
 * and publishes a CALL_UPDATE from a finally block. Each Call keeps a call state, a record state
 * and a single pending operation, which arm timers and recompute which Actions are enabled.
 * Commands, timers, logs and list changes all leave through the shared EventSubscription, and the
 * host re-enters through handle, Call.onTimer and Action.fire.
 */
package com.ralvolio.UCMobile;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Single owner of the call list and of the configuration loaded at login; the inner Call, Action
 * and CallBroadcastCall instances read its _mbxId, phoneCurrent, cfg flags and subscription
 * directly.
 */
public final class CallMan {
    /**
     * Shared counter, pre-incremented both for each new Call's id and for every generated hold
     * session id, so ids are unique within one CallMan but not consecutive per call; reset() does
     * not clear it.
     */
    private int _callIdSeed = 0;
    /**
     * Capability level from the DESKTOP login field, one of the MCAP_ values; handle() ignores
     * every call event unless this is MCAP_CTI or MCAP_UC.
     */
    private int _cfgDesktop;
    /**
     * Only stored and returned by its accessors; handle() does not consult it.
     */
    private boolean _enabled = true;
    /**
     * Sink for every outgoing notification: call list changes, commands, timer requests, attention
     * requests and log lines.
     */
    private EventSubscription _subscription;
    /**
     * Filled from the MBX login field, with "?" when the field is missing; becomes the local phone
     * of every broadcast call.
     */
    private String _mbx;
    /**
     * Filled from MBXID at login and sent as the MBXID tag of every command a Call builds.
     */
    private String _mbxId;
    /**
     * Filled from CPY at login; only stored.
     */
    private String _cpy;

    /**
     * The user's present location, set at login and replaced on LOCATIONCHANGED; commands fall
     * back to it when a broadcast call has no ringing leg to use.
     */
    private Phone phoneCurrent;
    /**
     * Filled from the DEFEXT fields at login.
     */
    private Phone phoneDefault;

    /**
     * Seconds the default-action timer runs after a call starts ringing; 10 until a login says
     * otherwise.
     */
    private int _cfgPopupDuration;
    /**
     * This and the other _cfg flags below hold BOOL_TRUE, BOOL_FALSE or BOOL_UNKNOWN from
     * paramsGetBool; UNKNOWN means the login lacked the key or it could not be read, and
     * setActions treats UNKNOWN differently from FALSE for the CTI ring flags.
     */
    private int _cfgDialSupported;
    private int _cfgCallMonitoring;
    private int _cfgCallPickupSupported;
    private int _cfgHandover;
    private int _cfgBargeIn;
    private int _cfgRecAllIncoming;
    private int _cfgRecConvAllowed;
    private int _cfgRecConvSupported;
    private int _cfgCtiOnly; //Only CTI client
    private int _cfgCtiRingHold; //Enable Hold in CTI
    private int _cfgCtiRingAnswer; //Enable Answer & Answer&Record using CTI
    private int _cfgCtiRingTransfer; //Enable Transfer using CTI
    private int _cfgCtiHold; //Enable Hold for an active call
    private int _cfgCtiTransfer; //Enable Transfer for an active call

    /**
     * Live calls in arrival order; every lookup returns the first match, so order decides ties.
     */
    private Vector calls;
    /**
     * Holds CallBroadcastDeadCall entries; expired ones are pruned lazily, and broadcast NEWCALL
     * or CALLENDED events whose call id and channel match a live entry are dropped.
     */
    private Vector callBroadcastDeadCalls;

    //consts
    public static final int MCAP_STANDARD = 0;
    /**
     * Only MCAP_CTI and MCAP_UC pass hasEnoughtCapability(); the other levels leave call events
     * unprocessed.
     */
    public static final int MCAP_CTI = 1;
    public static final int MCAP_UC = 2;
    public static final int MCAP_IM = 3;
    public static final int MCAP_UM = 4;

    /**
     * Tri-state values: BOOL_UNKNOWN is nonzero, so the code always compares against BOOL_TRUE
     * rather than testing for nonzero.
     */
    public static final int BOOL_TRUE = 1;
    public static final int BOOL_FALSE = 0;
    public static final int BOOL_UNKNOWN = -1;

    /**
     * Names passed to subscription().onEvent; the payload of these three is the Call concerned.
     */
    public static final String EVENT_CALL_ADDED = "CALL_ADDED";
    public static final String EVENT_CALL_REMOVED = "CALL_REMOVED";
    public static final String EVENT_CALL_UPDATE = "CALL_UPDATE";

    /**
     * Payload is an Object[] of the Call and an Integer period in seconds, built in Call.setTimer;
     * pendingOperationSet sends a period of 0 for operations that carry no timeout.
     */
    public static final String EVENT_SET_TIMER = "SET_TIMER";

    /**
     * Raised by CONNECTED when an existing call's remote extension changes to a different value.
     */
    public static final String EVENT_OTHER_PARTY_SWITCHED = "OTHER_PARTY_SWITCHED";

    /**
     * Payload is the message String; every internal log() call goes out under this name.
     */
    public static final String EVENT_LOG = "LOG";

    /**
     * Accessor used by the inner classes to publish their events through the manager's
     * subscription.
     */
    public EventSubscription subscription() {
        return _subscription;
    }

    public int callsGetCount() {
        return calls.size();
    }

    /**
     * Returns null instead of throwing for an index outside the list, so callers can walk
     * 0..callsGetCount()-1 without a size check.
     */
    public Call callsGetAt(int index) {
        if (index >= 0 && index < calls.size()) {
            return (Call) calls.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the internal Vector itself, so any change a caller makes to it changes the manager's
     * list.
     */
    public Vector callsBrunch() {
        return calls;
    }

    /**
     * Looks up by the local Call.id counter string, compared case-insensitively, not by the
     * server's callId; returns null when nothing matches.
     */
    public Call callsGet(String id) {
        for (int i = 0; i < calls.size(); i++) {
            Call result = (Call) calls.elementAt(i);
            if (result.id.equalsIgnoreCase(id)) {
                return result;
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean value) {
        _enabled = value;
    }

    /**
     * The lists must exist before reset() runs, since reset() drains them, and the subscription
     * must exist because removeCall publishes through it.
     */
    public CallMan() {
        //member creation
        calls = new Vector();
        callBroadcastDeadCalls = new Vector();
        _cfgDesktop = MCAP_STANDARD;
        // The subscription gets a reference to this manager at creation.
        _subscription = new EventSubscription(this);

        // Shares one initialisation path with later logouts, so a new manager starts at
        // MCAP_STANDARD and ignores call events until a successful login.
        reset();
    }

    /**
     * Removes each call through removeCall, so listeners get CALL_REMOVED and CALL_UPDATE for
     * every call, and returns all settings to their defaults; afterwards handle() ignores call
     * events until a LOGGEDIN with PASSWORDOK restores a CTI or UC desktop.
     */
    public void reset() {
        //free lists
        while (calls.size() > 0) {
            // Always index 0, because removeCall shrinks the Vector; the loop ends when it is
            // empty.
            removeCall((Call) calls.elementAt(0));
        }
        callBroadcastDeadCalls.removeAllElements();

        //data freeing
        _cfgDesktop = MCAP_STANDARD;
        _mbx = "";
        _mbxId = "";
        _cpy = "";

        // Fresh Phone objects rather than cleared fields, so calls that hold a reference to the
        // old phoneCurrent keep their values.
        phoneCurrent = new Phone();
        phoneDefault = new Phone();

        _cfgBargeIn = BOOL_UNKNOWN;
        _cfgRecConvAllowed = BOOL_UNKNOWN;
        _cfgRecConvSupported = BOOL_UNKNOWN;
        _cfgRecAllIncoming = BOOL_UNKNOWN;
        _cfgCallPickupSupported = BOOL_UNKNOWN;
        _cfgCallMonitoring = BOOL_UNKNOWN;
        // Same 10-second default that perlustrate uses when SCREENPOPDURATION is missing.
        _cfgPopupDuration = 10;
        _cfgCtiOnly = BOOL_UNKNOWN;
        _cfgCtiRingHold = BOOL_UNKNOWN;
        _cfgCtiRingAnswer = BOOL_UNKNOWN;
        _cfgCtiRingTransfer = BOOL_UNKNOWN;
        _cfgCtiTransfer = BOOL_UNKNOWN;
        _cfgCtiHold = BOOL_UNKNOWN;
        _cfgHandover = BOOL_UNKNOWN;
        _cfgDialSupported = BOOL_UNKNOWN;
    }

    /**
     * Missing key or a value Integer.parseInt rejects both give defaultValue; for example "15"
     * gives 15, while "15 " or "abc" give the default.
     */
    private int paramsGetInt(Hashtable table, String key, int defaultValue) {
        if (table.containsKey(key)) {
            String value = (String) table.get(key);
            int result;
            try {
                result = Integer.parseInt(value);
            } catch (Exception ex) {
                result = defaultValue;
            }
            return result;
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns a present value unchanged, even when empty, so "<MBX></MBX>" yields "" rather than
     * the default; the default applies only to a missing key.
     */
    private String paramsGetString(Hashtable table, String key, String defaultValue) {
        if (table.containsKey(key)) {
            String value = (String) table.get(key);
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Maps a missing key and the exact value "0" to "", so callers can test length() > 0 for
     * presence; "00" or " " pass through as they are.
     */
    private String paramsGetStringUmstNulls(Hashtable table, String key) {
        if (table.containsKey(key)) {
            String value = (String) table.get(key);
            if (value.equals("0")) {
                return "";
            } else {
                return value;
            }
        } else {
            return "";
        }
    }

    /**
     * Decodes a flag case-insensitively: YES/Y/TRUE/T/ON and "1" or "-1" give BOOL_TRUE,
     * NO/N/FALSE/F/OFF and "0" give BOOL_FALSE, any other integer gives TRUE when nonzero ("2" is
     * TRUE), and anything else, or a missing key, gives BOOL_UNKNOWN.
     */
    private int paramsGetBool(Hashtable table, String key) {
        if (table.containsKey(key)) {
            try {
                String value = (String) table.get(key);
                value = value.toUpperCase();

                if (value.equals("YES") || value.equals("Y") || value.equals("TRUE") ||
                        value.equals("T") || value.equals("ON")) {
                    return BOOL_TRUE;
                }

                if (value.equals("NO") || value.equals("N") || value.equals("FALSE") ||
                        value.equals("F") || value.equals("OFF")) {
                    return BOOL_FALSE;
                }

                if (value.equals("1") || value.equals("-1")) {
                    return BOOL_TRUE;
                }

                if (value.equals("0")) {
                    return BOOL_FALSE;
                }

                // Reached only for text that matched no word; Integer.parseInt throws for
                // non-numbers, which the catch below turns into BOOL_UNKNOWN.
                int intValue = Integer.parseInt(value);
                return intValue != 0 ? BOOL_TRUE : BOOL_FALSE;
            } catch (Exception ex) {
                return BOOL_UNKNOWN;
            }
        } else {
            return BOOL_UNKNOWN;
        }

    }

    /**
     * Flat parser for a run of <NAME>value</NAME> pairs separated only by CR, LF or spaces; it
     * stops silently at any other character or at an unterminated tag and returns what it has.
     * Values are taken raw and not parsed further, and a repeated name overwrites the earlier
     * value. Example: "<CHAN>5</CHAN> <CALLID>0</CALLID>" gives {CHAN=5, CALLID=0}; empty data
     * gives an empty table.
     */
    private Hashtable parseParams(String data) {
        int posEnd, posEndValue, i;
        Hashtable result = new Hashtable();

        // i is advanced inside the body, past each closing tag in turn.
        for (i = 0; i < data.length(); ) {
            //search for tag half-opening
            while (data.charAt(i) != '<') {
                char c = data.charAt(i);
                if (c == '\n' || c == '\r' || c == ' ') { //CR-LF, space
                    //do nothing
                } else {
                    return result; //normal exit
                }
                i++;
                if (i >= data.length()) {
                    return result; //normal exit
                }
            }

            //search for tag end
            i++;
            if (i >= data.length()) {
                return result; //normal exit
            }
            // Despite its name, posEnd marks the first character of the tag name.
            posEnd = i;
            while (data.charAt(i) != '>') {
                i++;
                if (i >= data.length()) {
                    return result; //normal exit
                }
            }

            //extract tag name
            String param_name = data.substring(posEnd, i);
            i++;

            //search for tag closing
            if (i >= data.length()) {
                return result; //normal exit
            }
            // The closing tag is built from the exact name, so matching is case-sensitive:
            // "<A>x</a>" ends parsing without storing A.
            String param_val_e = "</" + param_name + ">";
            // indexOf returns -1 when the closing tag is absent, which the test below catches
            // because -1 < i.
            posEndValue = data.indexOf(param_val_e, i);
            if (posEndValue < i) {
                return result; //normal exit
            }

            //extract tag value
            String param_val = data.substring(i, posEndValue);

            //put a pair to the set
            result.put(param_name, param_val);

            //continue right after the closing tag
            i = posEndValue + param_val_e.length();
        }

        return result; //normal exit
    }

    /**
     * Returns true when the event was consumed here, so handle() does no more with it. LOGGEDIN is
     * always consumed, even when the password step failed; LOCATIONCHANGED is consumed only once
     * the desktop capability allows call handling; everything else returns false.
     */
    private boolean perlustrate(String evName, String evData) {
        //Looking for 'loggedin' message and handling it
        if (evName.equals("LOGGEDIN")) {
            String pswdStep;
            Hashtable msg_data = parseParams(evData);

            pswdStep = paramsGetString(msg_data, "LOGGEDSTATUS", "?");
            // Any other status leaves the previous configuration untouched.
            if (pswdStep.equals("PASSWORDOK")) {
                // Each field falls back on its own default when missing; flags fall back to
                // BOOL_UNKNOWN through paramsGetBool.
                _cfgDesktop = paramsGetInt(msg_data, "DESKTOP", MCAP_STANDARD);
                _cfgPopupDuration = paramsGetInt(msg_data, "SCREENPOPDURATION", 10);
                _mbx = paramsGetString(msg_data, "MBX", "?");
                _mbxId = paramsGetString(msg_data, "MBXID", "?");
                _cpy = paramsGetString(msg_data, "CPY", "?");
                _cfgHandover = paramsGetBool(msg_data, "HANDOVER");
                _cfgBargeIn = paramsGetBool(msg_data, "BARGEIN");
                _cfgRecAllIncoming = paramsGetBool(msg_data, "RECORDALL");
                _cfgRecConvAllowed = paramsGetBool(msg_data, "RECORDCON");
                _cfgRecConvSupported = paramsGetBool(msg_data, "RECORDCONVSUPPORTED");
                _cfgDialSupported = paramsGetBool(msg_data, "DIALSUPPORTED");

                _cfgCtiOnly = paramsGetBool(msg_data, "CTIONLY");
                _cfgCtiRingHold = paramsGetBool(msg_data, "CTIRINGHOLD");
                _cfgCtiRingAnswer = paramsGetBool(msg_data, "CTIRINGANSWER");
                _cfgCtiRingTransfer = paramsGetBool(msg_data, "CTIRINGTRANSFER");
                _cfgCtiHold = paramsGetBool(msg_data, "CTIHOLD");
                _cfgCtiTransfer = paramsGetBool(msg_data, "CTITRANSFER");
                _cfgCallMonitoring = paramsGetBool(msg_data, "CALLMONITORING");
                _cfgCallPickupSupported = paramsGetBool(msg_data, "CALLPICKUP");

                // phoneCurrent is updated in place, so calls holding a reference to it, rather
                // than a copy, see the new values.
                phoneCurrent.ext = paramsGetString(msg_data, "EXT", "?");
                phoneCurrent.extType = paramsGetInt(msg_data, "EXTTYPE", Phone.EXTTYPE_NONE);
                phoneCurrent.pbxId = paramsGetString(msg_data, "PBXNODEID", "");

                phoneDefault.ext = paramsGetString(msg_data, "DEFEXT", "?");
                phoneDefault.extType = paramsGetInt(msg_data, "DEFEXTTYPE", Phone.EXTTYPE_NONE);
                phoneDefault.pbxId = paramsGetString(msg_data, "DEFEXTPBXNODEID", "");
            }
            return true;
        }

        // Before a qualifying login nothing past this point is consumed, and handle() then drops
        // the event by the same test.
        if (!hasEnoughtCapability()) {
            return false;
        }

        // Only phoneCurrent changes; calls that copied its fields earlier keep their old local
        // phone.
        if (evName.equals("LOCATIONCHANGED")) {
            Hashtable msg_data = parseParams(evData);

            phoneCurrent.ext = paramsGetString(msg_data, "EXT", "?");
            phoneCurrent.extType = paramsGetInt(msg_data, "EXTTYPE", Phone.EXTTYPE_NONE);
            phoneCurrent.pbxId = paramsGetString(msg_data, "PBXNODEID", "");

            return true;
        }

        return false;
    }

    /**
     * True only for the CTI and UC desktop levels from the last successful login.
     */
    public boolean hasEnoughtCapability() {
        return _cfgDesktop == MCAP_UC || _cfgDesktop == MCAP_CTI;
    }

    /**
     * Prunes expired entries first, so an entry that has outlived validUntil no longer blocks
     * events; then compares call id and channel exactly and case-sensitively.
     */
    private boolean callBroadcastIsDeadCall(String callId, String channel) {
        callBroadcastCleanup();
        for (int i = 0; i < callBroadcastDeadCalls.size(); i++) {
            CallBroadcastDeadCall deadCall = (CallBroadcastDeadCall)callBroadcastDeadCalls.elementAt(i);
            if (deadCall.callId.equals(callId) && deadCall.channel.equals(channel)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Collects expired entries first and removes them afterwards, because removing by index while
     * looping forward would skip the element that follows each removal. An entry whose validUntil
     * equals the current time is kept, since the test is strict.
     */
    private void callBroadcastCleanup() {
        Date now = new Date();
        Vector todel = null;
        for (int i = 0; i < callBroadcastDeadCalls.size(); i++) {
            CallBroadcastDeadCall deadCall = (CallBroadcastDeadCall)callBroadcastDeadCalls.elementAt(i);
            if (deadCall.validUntil.getTime() < now.getTime()) {
                // The removal list is created only when something has expired, so the common case
                // allocates nothing.
                if (todel == null) {
                    todel = new Vector();
                }
                todel.addElement(deadCall);
            }
        }
        if (todel != null) {
            for (int i = 0; i < todel.size(); i++) {
                callBroadcastDeadCalls.removeElement(todel.elementAt(i));
            }
        }
    }


    /**
     * Matches on the call id and channel recorded when the broadcast call was created, not on its
     * current callId and channel, which later events may overwrite; only calls that still have
     * broadcastExtensions are considered.
     */
    private Call getBroadcastCall(String callId, String channel) {
        for (int i = 0; i < calls.size(); i++) {
            Call call = (Call) calls.elementAt(i);
            if (call.isBroadcast()) {
                if (call.broadcastInitialCallId.equals(callId) && call.broadcastInitialChannel.equals(channel)) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Appends without checking for duplicates and announces CALL_ADDED; handlers call it only for
     * Calls they have just created, after filling their fields.
     */
    private void addCall(Call call) {
        calls.addElement(call);
        subscription().onEvent(EVENT_CALL_ADDED, call);
    }

    /**
     * Does nothing for a call no longer in the list, so a manual remove followed by the dispose
     * timer publishes the events only once; listeners see CALL_REMOVED before CALL_UPDATE.
     */
    private void removeCall(Call call) {
        if (calls.contains(call)) {
            calls.removeElement(call);
            subscription().onEvent(EVENT_CALL_REMOVED, call);
            log("EVENT_CALL_UPDATE on removeCall, call " + call.id);
            subscription().onEvent(EVENT_CALL_UPDATE, call);
        }
    }

    /**
     * Finds a fax call by fax channel and call channel. A call matches when at least one pair is
     * usable on both sides and equal, and no usable pair differs. Example: faxChan "7" and
     * callChan "" against a call with faxChannel "7" and channel "3": the fax pair matches and the
     * channel pair is skipped, so the call is returned. When neither argument is usable nothing
     * matches.
     */
    private Call getCallFax(String callChan, String faxChan) {
        if (callChan == null) {
            callChan = "";
        }
        if (faxChan == null) {
            faxChan = "";
        }

        for (int i = 0; i < calls.size(); i++) {
            Call call = (Call) calls.elementAt(i);
            if (call.isFax()) {
                boolean matched = false;
                if (useful(faxChan) && useful(call.faxChannel)) {
                    if (!faxChan.equals(call.faxChannel)) {
                        continue;
                    }
                    matched = true;
                }
                if (useful(callChan) && useful(call.channel)) {
                    if (!callChan.equals(call.channel)) {
                        continue;
                    }
                    matched = true;
                }
                if (matched) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Null, "" and the one-character "0" all count as no value; "00" or " " count as values.
     */
    private boolean useful(String callid) {
        if (callid == null) {
            return false;
        }
        if (callid.length() == 0) {
            return false;
        }
        if (callid.length() == 1 && callid.charAt(0) == '0') {
            return false;
        }
        return true;
    }

    /**
     * Two passes over non-fax calls: first an exact callId and channel pair, then a loose pass
     * where a call qualifies if one side matches and no comparable side conflicts, skipping sides
     * where the call's own field is empty. Example: event callId "A" and channel "9"; a call with
     * "A" and "4" is rejected, while a call with "" and "9" is returned. Presence is judged by
     * length only.
     */
    private Call getCall(String callId, String channel) {
        if (callId == null) {
            callId = "";
        }
        if (channel == null) {
            channel = "";
        }

        final boolean chanUseful = channel.length() > 0;
        final boolean cidUseful = callId.length() > 0;
        // Returns null rather than letting two empty keys match every call.
        if (!chanUseful && !cidUseful) {
            return null;
        }

        if (chanUseful && cidUseful) {
            for (int i = 0; i < calls.size(); i++) {
                Call call = (Call) calls.elementAt(i);
                if (!call.isFax()) {
                    if (call.callId.equals(callId) && call.channel.equals(channel)) {
                        return call;
                    }
                }
            }
        }

        for (int i = 0; i < calls.size(); i++) {
            Call call = (Call) calls.elementAt(i);
            if (!call.isFax()) {
                boolean chanCanBeMatched = false;
                boolean chanMatched = false;
                boolean cidMatched = false;
                boolean cidCanBeMatched = false;
                if (chanUseful && call.channel.length() > 0) {
                    if (call.channel.equals(channel)) {
                        chanCanBeMatched = true;
                        chanMatched = true;
                    } else {
                        chanCanBeMatched = true;
                        chanMatched = false;
                    }
                }
                if (cidUseful && call.callId.length() > 0) {
                    if (call.callId.equals(callId)) {
                        cidMatched = true;
                        cidCanBeMatched = true;
                    } else {
                        cidMatched = false;
                        cidCanBeMatched = true;
                    }
                }
                // The chanUseful and cidUseful terms are already implied by the canBeMatched
                // flags, so this reads as: at least one side matched and no comparable side
                // mismatched.
                if (((chanUseful && chanCanBeMatched && chanMatched) || (cidUseful && cidCanBeMatched && cidMatched)) &&
                        !((chanUseful && chanCanBeMatched && !chanMatched) || (cidUseful && cidCanBeMatched && !cidMatched))) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Requires a non-null channel; an empty one returns null instead of matching calls whose
     * channel is also empty. Fax calls are skipped.
     */
    private Call getCallByChannel(String channel) {
        if (channel.length() > 0) {
            for (int i = 0; i < calls.size(); i++) {
                Call call = (Call) calls.elementAt(i);
                if (!call.isFax()) {
                    if (call.channel.equals(channel)) {
                        return call;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same rules as getCallByChannel, keyed on the server callId; an empty id returns null.
     */
    private Call getCallByCallId(String callId) {
        if (callId.length() > 0) {
            for (int i = 0; i < calls.size(); i++) {
                Call call = (Call) calls.elementAt(i);
                if (!call.isFax()) {
                    if (call.callId.equals(callId)) {
                        return call;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the only non-fax call waiting on a record request; with none, or with two or more,
     * it returns null rather than guessing between them.
     */
    private Call getCallRecordConversationRequested() {
        Call call = null;
        for (int i = 0; i < calls.size(); i++) {
            Call currentCall = (Call) calls.elementAt(i);
            if (!currentCall.isFax()) {
                if (currentCall.pendingOperationGet() == Call.PENDINGOP_RECORD) {
                    if (call != null) {
                        return null;
                    } else {
                        call = currentCall;
                    }
                }
            }

        }
        return call;
    }

    /**
     * Tries increasingly loose keys in a fixed order: hold session id, callId with channel, callId
     * alone, remote number (or channel where the number cannot be compared), and finally our own
     * extension with cross-checks. Each tier runs only when its keys pass useful(), so null, ""
     * and "0" simply skip it. Fax calls are never returned, and each outcome is logged.
     */
    private Call getCallUniversal(String callId, String channel, String ourNumber, String ourPbx, String hisNumber, String hisPbx, String holdSession) {
        Call call;

        if (useful(holdSession)) {
            for (int i = 0; i < calls.size(); i++) {
                call = (Call) calls.elementAt(i);
                if (!call.isFax() && useful(call.holdSessionId)) {
                    if (holdSession.equals(call.holdSessionId)) {
                        log("GetCallUniversal() Match: hold session ID");
                        return call;
                    }
                }
            }
            log("GetCallUniversal() Not found by hold session ID");
        }

        if (useful(callId) && useful(channel)) {
            for (int i = 0; i < calls.size(); i++) {
                call = (Call) calls.elementAt(i);
                if (!call.isFax() && useful(call.callId) && useful(call.channel)) {
                    if (call.callId.equals(callId) && call.channel.equals(channel)) {
                        log("GetCallUniversal() Match: Channel and call ID");
                        return call;
                    }
                }
            }
            log("GetCallUniversal() Not found by channel+callid pair");
        }

        if (useful(callId)) {
            for (int i = 0; i < calls.size(); i++) {
                call = (Call) calls.elementAt(i);
                if (!call.isFax() && useful(call.callId)) {
                    if (call.callId.equals(callId)) {
                        log("GetCallUniversal() Match: Call ID");
                        return call;
                    }
                }
            }
            log("GetCallUniversal() Not found by call id");
        }

        // Two passes: j = 0 looks only at calls not yet FINISHED and j = 1 only at finished ones,
        // so a live call wins over a finished one with the same number.
        for (int j = 0; j < 2; j++) {
            boolean active = false;
            switch (j) {
                case 0:
                    active = true;
                    break;
                case 1:
                    active = false;
                    break;
            }

            for (int i = 0; i < calls.size(); i++) {
                call = (Call) calls.elementAt(i);
                if (!call.isFax() && (call.callStateGet() != Call.STATE_FINISHED) == active) {
                    // When both sides have a number only the number is compared, and a channel
                    // match is not considered for that call; the channel is used only where the
                    // number cannot be compared. The PBX test rejects only when both PBX ids are
                    // usable and differ.
                    if (useful(hisNumber) && useful(call.remotePhone.ext)) {
                        if (hisNumber.equals(call.remotePhone.ext)) {
                            if (!useful(hisPbx) || !useful(call.remotePhone.pbxId) || hisPbx.equals(call.remotePhone.pbxId)) {
                                log("GetCallUniversal() Match: other party extension");
                                return call;
                            }
                        }
                    } else {
                        if (useful(channel) && useful(call.channel)) {
                            if (channel.equals(call.channel)) {
                                log("GetCallUniversal() Match: channel");
                                return call;
                            }
                        }
                    }
                }
            }
        }

        // A call whose local extension equals ourNumber is a candidate, but any usable callId,
        // channel or remote number that conflicts skips it and the search goes on. Example:
        // ourNumber "200" and callId "X"; a call on extension 200 with callId "Y" is skipped.
        if (useful(ourNumber)) {
            for (int j = 0; j < 2; j++) {
                boolean active = false;
                switch (j) {
                    case 0:
                        active = true;
                        break;
                    case 1:
                        active = false;
                        break;
                }

                for (int i = 0; i < calls.size(); i++) {
                    call = (Call) calls.elementAt(i);
                    if (!call.isFax() && (call.callStateGet() != Call.STATE_FINISHED) == active) {
                        if (useful(call.localPhone.ext) && ourNumber.equals(call.localPhone.ext)) {
                            if (!useful(ourPbx) || !useful(call.localPhone.pbxId) || ourPbx.equals(call.localPhone.pbxId)) {
                                if (useful(callId) && useful(call.callId)) {
                                    if (!callId.equals(call.callId)) {
                                        log("GetCallUniversal() Ignoring own extension match because of call ID mismatch");
                                        continue;
                                    }
                                }
                                if (useful(channel) && useful(call.channel)) {
                                    if (!channel.equals(call.channel)) {
                                        log("GetCallUniversal() Ignoring own extension match because of channel mismatch");
                                        continue;
                                    }
                                }
                                if (useful(hisNumber) && useful(call.remotePhone.ext)) {
                                    if (!hisNumber.equals(call.remotePhone.ext) || (useful(hisPbx) && useful(call.remotePhone.pbxId) && !hisPbx.equals(call.remotePhone.pbxId))) {
                                        log("GetCallUniversal() Ignoring own extension match because of caller ID mismatch");
                                        continue;
                                    }
                                }
                                log("GetCallUniversal() Match: our extension");
                                return call;
                            }
                        }
                    }
                }
            }
        }

        log("GetCallUniversal() No call found");
        return null;
    }

    /**
     * Entry point for server events. perlustrate and the capability check come first, then the
     * handler for evName runs, and unknown names fall through doing nothing. Whatever call a
     * handler leaves in relatedCall gets a CALL_UPDATE from the finally block, even when the
     * handler returns early after deciding to ignore the event and even when an exception escapes,
     * since none is caught here.
     */
    public void handle(String evName, String evData) {
        Hashtable msg_data;
        int holdTime, i;
        String evCallid, evChannel, evExt, evExtPbx, evCallerID, evCallerName, evCallerPbx, evOtherPartyExt, evOtherPartyPbxNode, evOtherPartyName, evOneChanTransfer, holdSessionId, evBroadcastSISChan;
        String evDestExt, evDestPbxNode, holdCallerID, holdCallerName, holdCallerPbxNode, playprompt_name;
        String evCallFaxChannel, evFaxChannel;
        boolean isNew, outgoing;
        int evExtType, evDestExtType, evIsRecordConv, faxPage, disableButtons, answerAndRec, handover, recordable;

        // Returns before relatedCall exists, so login and location events never produce a
        // CALL_UPDATE.
        if (perlustrate(evName, evData)) {
            return;
        }
        if (!hasEnoughtCapability()) {
            return;
        }

        // Declared outside the try so the finally block can see it; leaving it null suppresses the
        // update event.
        Call relatedCall = null;

        try {
            // A ringing call: either one leg of a broadcast ring or an ordinary call, merged into
            // an existing Call when one matches.
            if (evName.equals("NEWCALL")) {
                msg_data = parseParams(evData);

                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                evCallerPbx = paramsGetStringUmstNulls(msg_data, "CALLERPBXNODEID");
                evCallerID = paramsGetString(msg_data, "CALLERID", "");
                evCallerName = paramsGetString(msg_data, "CALLERIDNAME", "");
                // The default is null so that a missing tag leaves the call's previous value; any
                // value present, even "", is stored and then appended to every command by cmd().
                evOneChanTransfer = paramsGetString(msg_data, "ONECHANTRANSFER", null);
                evExt = paramsGetString(msg_data, "RINGEXT", "");
                evExtPbx = paramsGetStringUmstNulls(msg_data, "RINGEXTPBXNODEID");
                disableButtons = paramsGetBool(msg_data, "DISABLEBUTTONS");
                answerAndRec = paramsGetBool(msg_data, "ANSWERANDREC");
                evBroadcastSISChan = paramsGetStringUmstNulls(msg_data, "BROADCASTSISCHAN");

                // Every NEWCALL with a non-empty BROADCASTSISCHAN and the same CALLID/CHAN pair is
                // merged into one Call, adding one CallBroadcastCall per event to its ringing
                // legs.
                if (evBroadcastSISChan.length() > 0) {
                    // Returns before relatedCall is set, so a dropped event publishes nothing.
                    if (callBroadcastIsDeadCall(evCallid, evChannel)) {
                        // IS DEAD CALL
                        log("NewCall ignored (dead broadcast call)");
                        return;
                    }
                    relatedCall = getBroadcastCall(evCallid, evChannel);
                    if (relatedCall == null) {
                        relatedCall = new Call();
                        relatedCall.broadcastExtensions = new Vector();
                        relatedCall.broadcastInitialCallId = evCallid;
                        relatedCall.broadcastInitialChannel = evChannel;
                        // A new broadcast call takes the mailbox itself as its local phone with
                        // EXTTYPE_MAILBOX; cmdAnswer, cmdHold, cmdTakeMessage and cmdHangup test
                        // for broadcast calls and choose a real extension or leg instead.
                        relatedCall.localPhone.ext = _mbx;
                        relatedCall.localPhone.extType = Phone.EXTTYPE_MAILBOX;
                        isNew = true;
                    } else {
                        // Legs are merged only while the call still rings; relatedCall is already
                        // set, so the ignored event still publishes a CALL_UPDATE.
                        if (relatedCall.callStateGet() != Call.STATE_CALLING) {
                            log("NewCall ignored (broadcast call is not in ringing state)");
                            return;
                        }
                        isNew = false;
                    }
                    relatedCall.broadcastExtensions.addElement(new CallBroadcastCall(evExt, Phone.EXTTYPE_INTERNAL, evExtPbx, evBroadcastSISChan));
                } else {
                    // Ordinary calls are matched loosely by call id and channel through getCall.
                    relatedCall = getCall(evCallid, evChannel);
                    if (relatedCall != null) {
                        // A ring for a call in the middle of a handover is ignored, but the
                        // finally block still publishes an update for it.
                        if (relatedCall.pendingOperationGet() == Call.PENDINGOP_HANDOVER) {
                            log("NewCall ignored because of pending handover for the call found");
                            return;
                        }
                    }

                    isNew = relatedCall == null;
                    if (isNew) {
                        relatedCall = new Call();
                    }
                }

                // Overwritten even when empty; for broadcast calls these equal the initial ids
                // anyway.
                relatedCall.callId = evCallid;
                relatedCall.channel = evChannel;
                if (evOneChanTransfer != null) {
                    relatedCall.oneChanTransfer = evOneChanTransfer;
                }
                // Moving into CALLING arms the default-action timer through pendingOperationSet; a
                // repeat NEWCALL for a call already CALLING does not re-arm it, because
                // callStateSet ignores an unchanged state.
                relatedCall.callStateSet(Call.STATE_CALLING);
                relatedCall.answerAndRecordReportedByServerSet(answerAndRec);
                // Caller details change only when CALLERID is present, and an empty name keeps the
                // previous one.
                if (evCallerID.length() > 0) {
                    if (evCallerName.length() > 0) {
                        relatedCall.remoteName = evCallerName;
                    }
                    relatedCall.remotePhone.ext = evCallerID;
                    relatedCall.remotePhone.pbxId = evCallerPbx;
                    // The remote number's type is inferred from its length, since NEWCALL carries
                    // no type.
                    relatedCall.remotePhone.extTypeDetect();
                }

                relatedCall.disableButtons = disableButtons;

                // Broadcast calls keep the mailbox as their local phone; the ringing leg is chosen
                // when a command is built.
                if (!relatedCall.isBroadcast()) {
                    relatedCall.ringingPhone.ext = evExt;
                    relatedCall.ringingPhone.pbxId = evExtPbx;
                    relatedCall.localPhone.ext = evExt;
                    relatedCall.localPhone.pbxId = evExtPbx;
                }

                // Added last, so CALL_ADDED listeners see the filled fields and the actions
                // already computed by callStateSet.
                if (isNew) {
                    addCall(relatedCall);
                }

                return;
            }

            // Marks a ringing call found by channel as awaiting transfer completion; that pending
            // operation counts as in progress, so setActions disables answer, hold, transfer and
            // record.
            if (evName.equals("TEMPCONNECTED")) {
                msg_data = parseParams(evData);
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                log("Call transfer in progress");
                relatedCall = getCallByChannel(evChannel);

                if (relatedCall == null) {
                    log("No calls found by chanel");
                    return;
                }

                if (relatedCall.callStateGet() != Call.STATE_CALLING) {
                    log("The call is not in ringing state, ignoring...");
                    return;
                }

                relatedCall.pendingOperationSet(Call.PENDINGOP_TRANSFERCOMPLETION);

                return;
            }

            // Hold session id takes priority in the lookup, then the call ids, then the caller's
            // number; our own number is not passed, so the last tier is skipped.
            if (evName.equals("HOLDSTARTED")) {
                msg_data = parseParams(evData);

                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                holdSessionId = paramsGetString(msg_data, "HOLDSESSIONID", "");
                holdCallerID = paramsGetString(msg_data, "CALLERID", "");
                holdCallerName = paramsGetString(msg_data, "CALLERIDNAME", "");
                holdCallerPbxNode = paramsGetStringUmstNulls(msg_data, "CALLERPBXNODEID");
                holdTime = paramsGetInt(msg_data, "SECS", 0);
                log("Hold started for a call. Hold session Id " + holdSessionId);

                relatedCall = getCallUniversal(evCallid, evChannel, "", "", holdCallerID, holdCallerPbxNode, holdSessionId);

                // A held call is created only when the event names a caller; without CALLERID an
                // unknown hold is dropped.
                if (relatedCall == null && holdCallerID.length() > 0) {
                    log("Call is not found, creating one...");
                    relatedCall = new Call();
                    isNew = true;
                    // A hold created here takes the current location as its local phone.
                    relatedCall.localPhone.ext = phoneCurrent.ext;
                    relatedCall.localPhone.extType = phoneCurrent.extType;
                    relatedCall.localPhone.pbxId = phoneCurrent.pbxId;
                    relatedCall.callId = evCallid;
                    relatedCall.remoteName = holdCallerName;
                    relatedCall.remotePhone.ext = holdCallerID;
                    relatedCall.remotePhone.pbxId = holdCallerPbxNode;
                    relatedCall.remotePhone.extTypeDetect();
                } else {
                    isNew = false;
                }

                if (relatedCall == null) {
                    log("Call is not found");
                    return;
                }
                // Overwritten only with usable values, so "0" or "" never erases a known channel
                // or id.
                if (useful(evChannel)) {
                    relatedCall.channel = evChannel;
                }
                if (useful(evCallid)) {
                    relatedCall.callId = evCallid;
                }
                // The first hold session id reported sticks; a later one is adopted only if the
                // call has none.
                if (!useful(relatedCall.holdSessionId) && useful(holdSessionId)) {
                    log("Setting hold session id: " + holdSessionId);
                    relatedCall.holdSessionId = holdSessionId;
                }

                // For a call already on hold this only asks for attention; otherwise it sets
                // ONHOLD, arms the hold timers and may send a pending transfer.
                relatedCall.setOnHold(holdTime);
                if (isNew) {
                    addCall(relatedCall);
                }
                return;
            }

            // The caller is hearing a prompt. Converting a broadcast call to a regular one, by
            // dropping broadcastExtensions, means getBroadcastCall no longer finds it, so a later
            // broadcast CALLENDED falls through to regular handling.
            if (evName.equals("PLAYPROMPT")) {
                msg_data = parseParams(evData);

                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                playprompt_name = paramsGetString(msg_data, "CALLERIDNAME", "");
                evCallerID = paramsGetString(msg_data, "CALLERID", "");

                relatedCall = getCallUniversal(null, evChannel, null, null, evCallerID, null, null);
                if (relatedCall == null) {
                    log("Play prompt: no call found, creating new call...");
                    relatedCall = new Call();
                    isNew = true;
                } else {
                    if (relatedCall.isBroadcast()) {
                        log("Play prompt: converting call: broadcast to regular");
                        relatedCall.broadcastExtensions = null;
                    }
                    isNew = false;
                }

                // If either the number or the name is present both are overwritten, so an empty
                // name clears the old one, and the remote PBX id is reset to "".
                if (evCallerID.length() + playprompt_name.length() > 0) {
                    relatedCall.remoteName = playprompt_name;
                    relatedCall.remotePhone.ext = evCallerID;
                    relatedCall.remotePhone.pbxId = "";
                    relatedCall.remotePhone.extTypeDetect();
                }

                relatedCall.callStateSet(Call.STATE_PLAYINGPROMPT);

                if (evChannel.length() > 0) {
                    relatedCall.channel = evChannel;
                }

                if (isNew) {
                    addCall(relatedCall);
                }
                return;
            }

            // Handover notifications, matched by call ids and our own extension.
            if (evName.equals("HANDOVERINPROGRESS") || evName.equals("HANDOVEROK") || evName.equals("HANDOVERFAILED")) {
                msg_data = parseParams(evData);
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");
                evExt = paramsGetString(msg_data, "EXT", "");
                evExtPbx = paramsGetStringUmstNulls(msg_data, "PBXNODEID");
                evDestExt = paramsGetString(msg_data, "DESTEXT", "");
                // A missing destination type defaults to 0, which is EXTTYPE_NONE.
                evDestExtType = paramsGetInt(msg_data, "DESTEXTTYPE", 0);
                evDestPbxNode = paramsGetStringUmstNulls(msg_data, "DESTPBXNODEID");

                relatedCall = getCallUniversal(evCallid, evChannel, evExt, evExtPbx, null, null, null);
                if (relatedCall == null) {
                    return;
                }
                // A failure clears the pending operation only if it is still the handover, leaving
                // any newer request alone.
                if (evName.equals("HANDOVERFAILED")) {
                    if (relatedCall.pendingOperationGet() == Call.PENDINGOP_HANDOVER) {
                        relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                    }
                } else if (evName.equals("HANDOVERINPROGRESS")) {
                    if (evDestExt.length() > 0) {
                        relatedCall.handoverPhone = new Phone(evDestExt, evDestExtType, evDestPbxNode);
                    }
                    // While this stays pending, NEWCALL events for the call are ignored and hangup
                    // is disabled.
                    relatedCall.pendingOperationSet(Call.PENDINGOP_HANDOVER);
                } else {
                    if (evDestExt.length() > 0) {
                        relatedCall.handoverPhone = new Phone(evDestExt, evDestExtType, evDestPbxNode);
                    }
                    // Success moves the handover destination into localPhone and clears the
                    // pending handover.
                    relatedCall.commitHandover();
                }
                return;
            }

            // Matched by channel only; FINISHED arms the 10-second dispose timer through
            // pendingOperationSet.
            if (evName.equals("CALLFAILED")) {
                msg_data = parseParams(evData);
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                relatedCall = getCallByChannel(evChannel);
                if (relatedCall != null) {
                    relatedCall.callStateSet(Call.STATE_FINISHED);
                }
                return;
            }

            // Incoming fax. An existing fax call is preferred; otherwise a regular call on the
            // same channel or caller is taken over, becoming a fax call once its state is
            // RECEIVINGFAX, because isFax reads the state.
            if (evName.equals("FAXRECEIVE")) {
                msg_data = parseParams(evData);
                evCallFaxChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                evFaxChannel = paramsGetStringUmstNulls(msg_data, "FAXCHAN");
                evCallerID = paramsGetString(msg_data, "CALLERID", "");
                evCallerName = paramsGetString(msg_data, "CALLERIDNAME", "");
                faxPage = paramsGetInt(msg_data, "PAGE", 0);

                relatedCall = getCallFax(evCallFaxChannel, evFaxChannel);
                if (relatedCall == null) {
                    log("UMNtfReceivingFax: not found as a fax call");
                    relatedCall = getCallUniversal(null, evCallFaxChannel, null, null, evCallerID, "", null);
                    if (relatedCall == null) {
                        log("UMNtfReceivingFax: not found as a regular call");
                    }
                }
                isNew = relatedCall == null;
                if (isNew) {
                    log("UMNtfReceivingFax: creating a fax call object");
                    relatedCall = new Call();
                    relatedCall.localPhone.ext = phoneCurrent.ext;
                    relatedCall.localPhone.extType = phoneCurrent.extType;
                    relatedCall.localPhone.pbxId = phoneCurrent.pbxId;
                }

                // Fax calls are never recordable, whatever the server said earlier.
                relatedCall.recordStateSet(Call.RECSTATE_IDLE);
                relatedCall.recordableReportedByServerSet(BOOL_FALSE);
                relatedCall.channel = evCallFaxChannel;
                relatedCall.faxChannel = evFaxChannel;
                relatedCall.faxPage = faxPage;
                relatedCall.remoteName = evCallerName;
                // Unlike PLAYPROMPT, the remote PBX id is not reset here.
                relatedCall.remotePhone.ext = evCallerID;
                relatedCall.remotePhone.extTypeDetect();

                // Entering RECEIVINGFAX also makes callStateSet publish STATE_FAX.
                relatedCall.callStateSet(Call.STATE_RECEIVINGFAX);

                if (isNew) {
                    addCall(relatedCall);
                }
                return;
            }

            // faxResult is set before the state so isFax stays true after the state leaves
            // RECEIVINGFAX; otherwise the finished call would drop out of getCallFax.
            if (evName.equals("FAXRECEIVESUCCEED") || evName.equals("FAXRECEIVEFAIL")) {
                msg_data = parseParams(evData);
                evCallFaxChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                evFaxChannel = paramsGetStringUmstNulls(msg_data, "FAXCHAN");

                relatedCall = getCallFax(evCallFaxChannel, evFaxChannel);
                if (relatedCall == null) {
                    log("UMNtfFaxReceiveResult: fax call not found");
                } else {
                    log("UMNtfFaxReceiveResult: finishing fax call");
                    relatedCall.faxResult = evName.equals("FAXRECEIVESUCCEED") ? Call.FAXRESULT_SUCCESS : Call.FAXRESULT_FAILURE;
                    relatedCall.callStateSet(Call.STATE_FINISHED);
                }
                return;
            }

            // A message or conversation recording starting or ending on a call.
            if (evName.equals("INMSGSTART") || evName.equals("INMSGEND")) {
                if (evName.equals("INMSGSTART")) {
                    msg_data = parseParams(evData);
                    evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                    evCallerName = paramsGetString(msg_data, "CALLERIDNAME", "");
                    evCallerID = paramsGetString(msg_data, "CALLERID", "");
                    // Any present value other than "0" counts as a conversation recording; a
                    // missing key defaults to "0".
                    boolean isRecordConv = !paramsGetString(msg_data, "ISRECORDCONV", "0").equals("0");
                    evExt = paramsGetString(msg_data, "EXT", "");
                    evExtType = paramsGetInt(msg_data, "EXTTYPE", 0);
                    // The sentinel default tells a missing PBXNODEID apart from an empty one: an
                    // empty value clears the local PBX id below, while a missing one keeps it.
                    evExtPbx = paramsGetString(msg_data, "PBXNODEID", "!@#$%^&*()_-=+");
                    boolean pbxReported;
                    if (evExtPbx.equals("!@#$%^&*()_-=+")) {
                        evExtPbx = "";
                        pbxReported = false;
                    } else {
                        pbxReported = true;
                    }

                    // Matched by channel, our extension and caller id; the call id is not used.
                    relatedCall = getCallUniversal(null, evChannel, evExt, null, evCallerID, null, null);
                    // A conversation recording can also be tied to the single call with a record
                    // request still pending.
                    if (relatedCall == null && isRecordConv) {
                        relatedCall = getCallRecordConversationRequested();
                        if (relatedCall != null) {
                            log("UMNtfInMsgStart Call found as a record conversation requested");
                        }
                    }
                    if (relatedCall == null) {
                        relatedCall = new Call();
                        log("UMNtfInMsgStart New call has been created");
                        isNew = true;
                    } else {
                        // A broadcast call stays broadcast when this is a conversation recording.
                        if (relatedCall.isBroadcast() && !isRecordConv) {
                            log("UMNtfInMsgStart (not a conversation): converting call: broadcast to regular");
                            relatedCall.broadcastExtensions = null;
                        }
                        isNew = false;
                    }

                    if (evCallerID.length() + evCallerName.length() > 0) {
                        relatedCall.remoteName = evCallerName;
                        relatedCall.remotePhone.ext = evCallerID;
                        relatedCall.remotePhone.pbxId = "";
                        relatedCall.remotePhone.extTypeDetect();
                    }

                    if (evChannel.length() > 0) {
                        relatedCall.channel = evChannel;
                    }

                    // Only a pending record request is cleared; other pending operations survive
                    // the start of recording.
                    switch (relatedCall.pendingOperationGet()) {
                        case Call.PENDINGOP_RECORD:
                            relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                            break;
                    }
                    relatedCall.recordStateSet(Call.RECSTATE_RECORDING);

                    if (evExt.length() > 0) {
                        relatedCall.localPhone.ext = evExt;
                        relatedCall.localPhone.extType = evExtType;
                        if (pbxReported) {
                            relatedCall.localPhone.pbxId = evExtPbx;
                        }
                    }

                    // A conversation recording keeps the call CONNECTED, while a message recording
                    // moves it to LEAVINGMESSAGE.
                    relatedCall.callStateSet(isRecordConv ? Call.STATE_CONNECTED : Call.STATE_LEAVINGMESSAGE);

                    if (isNew) {
                        addCall(relatedCall);
                    }
                } else {
                    // Recording ended on the call found by channel or caller id.
                    msg_data = parseParams(evData);
                    evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                    evCallerID = paramsGetString(msg_data, "CALLERID", "");
                    evIsRecordConv = paramsGetBool(msg_data, "ISRECORDCONV");

                    relatedCall = getCallUniversal(null, evChannel, null, null, evCallerID, null, null);
                    if (relatedCall != null) {
                        relatedCall.recordStateSet(Call.RECSTATE_IDLE);
                        // When the server does not say, the state decides: a call in a prompt or
                        // message state finishes, anything else is treated as a conversation and
                        // stays connected. Example: LEAVINGMESSAGE with ISRECORDCONV missing gives
                        // BOOL_FALSE and then FINISHED.
                        if (evIsRecordConv == BOOL_UNKNOWN) {
                            evIsRecordConv = relatedCall.callStateGet() != Call.STATE_PLAYINGPROMPT && relatedCall.callStateGet() != Call.STATE_LEAVINGMESSAGE ? BOOL_TRUE : BOOL_FALSE;
                        }
                        relatedCall.callStateSet(evIsRecordConv == BOOL_TRUE ? Call.STATE_CONNECTED : Call.STATE_FINISHED);
                    }
                }
                return;
            }

            // No call is touched, and the null relatedCall means no update is published.
            if (evName.equals("HANGUP")) {
                relatedCall = null;
                return;
            }

            // Refusal of a stop-hold: clearing the pending STOPHOLD re-enables the stop-hold
            // action through setActions.
            if (evName.equals("NOSTOPHOLD")) {
                msg_data = parseParams(evData);

                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                holdSessionId = paramsGetString(msg_data, "HOLDSESSIONID", "");

                relatedCall = getCallUniversal(evCallid, evChannel, null, null, null, null, holdSessionId);
                if (relatedCall == null) {
                    log("Call is not found");
                    return;
                }
                log("Found one");
                if (relatedCall.pendingOperationGet() == Call.PENDINGOP_STOPHOLD) {
                    relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                }

                return;
            }
            // A call became connected, either one leg of a broadcast call or an ordinary call.
            if (evName.equals("CONNECTED")) {
                msg_data = parseParams(evData);

                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");
                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                evOtherPartyExt = paramsGetString(msg_data, "OTHERPARTYEXTENSION", "");
                evOtherPartyName = paramsGetString(msg_data, "OTHERPARTYNAME", "");
                evOtherPartyPbxNode = paramsGetStringUmstNulls(msg_data, "OTHERPARTYPBXNODEID");
                // Only the exact value "OUTGOING" marks the call as outgoing.
                outgoing = paramsGetString(msg_data, "CALLDIRECTION", "").equals("OUTGOING");
                handover = paramsGetBool(msg_data, "HANDOVER");
                evExt = paramsGetString(msg_data, "EXT", "");
                evExtType = paramsGetInt(msg_data, "EXTTYPE", 0);
                evExtPbx = paramsGetStringUmstNulls(msg_data, "PBXNODEID");
                evBroadcastSISChan = paramsGetStringUmstNulls(msg_data, "BROADCASTSISCHAN");
                recordable = paramsGetBool(msg_data, "RECORDABLE");

                log("Call connected");

                // Broadcast legs are found by the call's initial ids; a connect is accepted only
                // while it rings or is on hold, and in other states is ignored, though relatedCall
                // is set so an update still fires.
                if (useful(evBroadcastSISChan)) {
                    log("This is a broadcast call notification");
                    relatedCall = getBroadcastCall(evCallid, evChannel);
                    if (relatedCall == null) {
                        log("Broadcast call is not found,  creating one...");
                        relatedCall = new Call();
                        isNew = true;
                        relatedCall.broadcastExtensions = new Vector();
                        relatedCall.broadcastInitialCallId = evCallid;
                        relatedCall.broadcastInitialChannel = evChannel;
                    } else {
                        int state = relatedCall.callStateGet();
                        if (state == Call.STATE_CALLING || state == Call.STATE_ONHOLD) {
                            isNew = false;
                        } else {
                            log("The broadcast call is not in a right state, ignoring...");
                            return;
                        }
                    }
                    CallBroadcastCall ext = null;

                    // The connecting leg is found by its SIS channel, added if unknown, and marked
                    // active, which CALLENDED later uses to spot the answering leg hanging up.
                    for (i = 0; i < relatedCall.broadcastExtensions.size(); i++) {
                        CallBroadcastCall item = (CallBroadcastCall) relatedCall.broadcastExtensions.elementAt(i);
                        if (item.broadcastSisChan.equals(evBroadcastSISChan)) {
                            ext = item;
                            break;
                        }
                    }
                    if (ext == null) {
                        ext = new CallBroadcastCall(evExt, evExtType, evExtPbx, evBroadcastSISChan);
                        relatedCall.broadcastExtensions.addElement(ext);
                    }
                    relatedCall.broadcastActiveExtension = ext;
                } else {
                    // Ordinary calls use every key the event carries.
                    relatedCall = getCallUniversal(evCallid, evChannel, evExt, evExtPbx, evOtherPartyExt, evOtherPartyPbxNode, null);
                    if (relatedCall == null) {
                        relatedCall = new Call();
                        isNew = true;
                    } else {
                        isNew = false;
                        log("Call connected, already exists");
                    }
                }

                // The local phone is replaced only when EXT is present.
                if (evExt.length() > 0) {
                    relatedCall.localPhone = new Phone(evExt, evExtType, evExtPbx);
                }

                if (evCallid.length() > 0) {
                    relatedCall.callId = evCallid;
                }

                // Unlike the call id, the channel is overwritten unconditionally, even to "".
                relatedCall.channel = evChannel;
                relatedCall.outgoing = outgoing;

                boolean trigNumberSwitched = false;
                if (evOtherPartyExt.length() > 0) {
                    // Compared before the overwrite. Example: an existing remote "201" and an
                    // event with "305" set the flag; only calls that already existed raise
                    // OTHER_PARTY_SWITCHED, since new ones get CALL_ADDED instead.
                    trigNumberSwitched = !relatedCall.remotePhone.ext.equals(evOtherPartyExt);
                    relatedCall.remotePhone.ext = evOtherPartyExt;
                    if (evOtherPartyPbxNode.length() > 0) {
                        relatedCall.remotePhone.pbxId = evOtherPartyPbxNode;
                    }
                    relatedCall.remotePhone.extTypeDetect();
                }
                if (evOtherPartyName.length() > 0) {
                    relatedCall.remoteName = evOtherPartyName;
                }

                // Stored as the raw tri-state; canHandover requires BOOL_TRUE.
                relatedCall.handoverEnabled = handover;
                relatedCall.recordableReportedByServerSet(recordable);
                // Moving to CONNECTED clears any pending operation, for example a pending answer
                // and its 30-second timeout.
                relatedCall.callStateSet(Call.STATE_CONNECTED);

                if (isNew) {
                    addCall(relatedCall);
                } else if (trigNumberSwitched) {
                    subscription().onEvent(EVENT_OTHER_PARTY_SWITCHED, relatedCall);
                }

                log("Call connected, modifications applied");
                return;
            }

            // Renames a call's server id; an UPDATEDCALLID of "0" becomes "".
            if (evName.equals("UPDATECALLID")) {
                msg_data = parseParams(evData);

                String evCallBack1 = paramsGetStringUmstNulls(msg_data, "CALLID");
                String evCallBack2 = paramsGetStringUmstNulls(msg_data, "UPDATEDCALLID");

                relatedCall = getCallByCallId(evCallBack1);
                if (relatedCall != null) {
                    relatedCall.callId = evCallBack2;
                }

                return;
            }

            // Both name and number are overwritten even when empty; this event uses CALLERNAME
            // where others use CALLERIDNAME.
            if (evName.equals("REFRESHCALLERNAME")) {
                msg_data = parseParams(evData);

                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");
                evCallerID = paramsGetString(msg_data, "CALLERID", "");
                evCallerName = paramsGetString(msg_data, "CALLERNAME", "");

                relatedCall = getCallByCallId(evCallid);
                if (relatedCall != null) {
                    relatedCall.remoteName = evCallerName;
                    relatedCall.remotePhone.ext = evCallerID;
                    relatedCall.remotePhone.extTypeDetect();
                }

                return;
            }

            // A call or one broadcast leg ended. Broadcast legs are handled first; if no broadcast
            // call matches, the event is handled as an ordinary call end.
            if (evName.equals("CALLENDED")) {

                String endChan, endCallId, endBroadcastSisChan;
                boolean isBroadcast;

                msg_data = parseParams(evData);
                endChan = paramsGetStringUmstNulls(msg_data, "CHAN");
                endCallId = paramsGetStringUmstNulls(msg_data, "CALLID");
                endBroadcastSisChan = paramsGetStringUmstNulls(msg_data, "BROADCASTSISCHAN");

                if (endBroadcastSisChan != null && endBroadcastSisChan.length() > 0) {
                    if (callBroadcastIsDeadCall(endCallId, endChan)) {
                        // IS DEAD CALL
                        log("CallEnded ignored (dead broadcast call)");
                        return;
                    }
                    relatedCall = getBroadcastCall(endCallId, endChan);
                    if (relatedCall != null) {
                        log("CallEnded: Broadcast call found");
                        // Only the first leg with the matching SIS channel is removed.
                        for (i = 0; i < relatedCall.broadcastExtensions.size(); i++) {
                            CallBroadcastCall item = (CallBroadcastCall) relatedCall.broadcastExtensions.elementAt(i);
                            if (item.broadcastSisChan.equals(endBroadcastSisChan)) {
                                log("CallEnded: Extension removed: " + item.ext);
                                relatedCall.broadcastExtensions.removeElement(item);
                                break;
                            }
                        }
                        // A broadcast call finishes when no legs remain, or when it is past
                        // ringing and the active leg hung up. A pending hold request suppresses
                        // that, and an end within 3000 ms of holdStarted returns without
                        // finishing. Example: hold at t and end at t+2 s is ignored; at t+5 s the
                        // call finishes.
                        if (relatedCall.callStateGet() != Call.STATE_FINISHED) {
                            if (relatedCall.broadcastExtensions.size() == 0) {
                                log("CallEnded: No more extensions");
                                relatedCall.callStateSet(Call.STATE_FINISHED);
                            } else if (relatedCall.callStateGet() != Call.STATE_CALLING && relatedCall.broadcastActiveExtension != null && endBroadcastSisChan.equals(relatedCall.broadcastActiveExtension.broadcastSisChan)) {
                                log("CallEnded: Active line has reported hangup");
                                if (relatedCall.pendingOperationGet() == Call.PENDINGOP_HOLD) {
                                    log("Hold requested for the call, ignoring CALLENDED...");
                                } else {
                                    if (relatedCall.callStateGet() == Call.STATE_ONHOLD) {
                                        if ((new Date()).getTime() - relatedCall.holdStarted.getTime() < 3000) {
                                            log("Too close to on-hold event, exiting...");
                                            return;
                                        }
                                    }
                                    relatedCall.callStateSet(Call.STATE_FINISHED);
                                }
                            }
                        }
                        // A found broadcast call is always fully handled by this branch.
                        return;
                    }
                    log("CallEnded: Broadcast call is not found, trying to process as a regular call");
                    // Remembers that the event came from a broadcast leg that matched no broadcast
                    // call, which limits what it may finish below.
                    isBroadcast = true;
                } else {
                    isBroadcast = false;
                }

                log("Trying to find a call by call id and/or channel...");
                relatedCall = getCall(endCallId, endChan);
                // When the event carries neither id and exactly one call exists, that call is
                // assumed.
                if (relatedCall == null && calls.size() == 1 && (endCallId == null || endCallId.length() == 0) && (endChan == null || endChan.length() == 0)) {
                    log("Not enought information in this event, but only one call in pool - using it...");
                    relatedCall = (Call) calls.elementAt(0);
                }
                if (relatedCall == null) {
                    log("Call not found");
                    return;
                }
                log("Found one");
                // A broadcast leg ending must not finish a converted call that is playing a prompt
                // or recording a message.
                if (isBroadcast) {
                    int state = relatedCall.callStateGet();
                    if (state == Call.STATE_PLAYINGPROMPT || state == Call.STATE_LEAVINGMESSAGE) {
                        log("Remembering this is a broadcast CALLENDED, but found instance is not a broadcast call [already]. Ignoring.");
                        return;
                    }
                }
                // On a held call the 3-second closeness is only logged here.
                if (relatedCall.callStateGet() == Call.STATE_ONHOLD) {
                    if ((new Date()).getTime() - relatedCall.holdStarted.getTime() < 3000) {
                        log("NB! It is too close to on-hold event");
                    }
                    if (useful(endCallId) && !useful(endChan)) {
                        log("Treat as a leg drop, exiting.");
                        relatedCall.callId = "";
                        return;
                    }
                } else if (relatedCall.pendingOperationGet() == Call.PENDINGOP_HOLD) {
                    if (useful(endCallId) && !useful(endChan) && useful(endCallId) && useful(endChan)) {
                        log("Direct call ended");
                    }
                    log("NB! Hold requested for the call");
                }
                // Matching ids are cleared before deciding whether to finish, so they cannot match
                // later events for other calls.
                if (endCallId.length() > 0 && endCallId.equals(relatedCall.callId)) {
                    relatedCall.callId = "";
                }
                if (endChan.length() > 0 && endChan.equals(relatedCall.channel)) {
                    relatedCall.channel = "";
                }
                // The call finishes unless it is in a prompt or message state and the event
                // carried both ids; then only its ids are freed and it stays alive. Example:
                // LEAVINGMESSAGE with callId "A" and channel "5" keeps the state and clears both
                // ids.
                if ((relatedCall.callStateGet() != Call.STATE_PLAYINGPROMPT && relatedCall.callStateGet() != Call.STATE_LEAVINGMESSAGE) || (endCallId.length() <= 0 || endChan.length() <= 0)) {
                    relatedCall.callStateSet(Call.STATE_FINISHED);
                } else {
                    log("Call ID has been freed as described in work item 2526.");
                }
                return;
            }
            // Refusal of a recall: clears the pending recall so the recall action becomes
            // available again.
            if (evName.equals("NORECALL")) {
                msg_data = parseParams(evData);

                evChannel = paramsGetStringUmstNulls(msg_data, "CHAN");
                evCallid = paramsGetStringUmstNulls(msg_data, "CALLID");

                relatedCall = getCall(evCallid, evChannel);

                if (relatedCall == null) {
                    log("No calls found for NoRecall");
                } else {
                    if (relatedCall.pendingOperationGet() == Call.PENDINGOP_RECALL) {
                        relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                        log("Recall waiting stopped");
                    } else {
                        log("The call we found is not waiting for recall");
                    }
                }
                return;
            }
            // Recording resumed: clears a pending record request and marks the call recording.
            if (evName.equals("RECORDCONVCONTINUE")) {
                msg_data = parseParams(evData);
                relatedCall = getCallByChannel(paramsGetStringUmstNulls(msg_data, "CHAN"));
                if (relatedCall != null) {
                    if (relatedCall.pendingOperationGet() == Call.PENDINGOP_RECORD) {
                        relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                    }
                    relatedCall.recordStateSet(Call.RECSTATE_RECORDING);
                }
                return;
            }
            // Recording paused: clears a pending record request and marks the call paused, which
            // enables only continue and stop.
            if (evName.equals("RECORDCONVPAUSED")) {
                msg_data = parseParams(evData);
                relatedCall = getCallByChannel(paramsGetStringUmstNulls(msg_data, "CHAN"));
                if (relatedCall != null) {
                    if (relatedCall.pendingOperationGet() == Call.PENDINGOP_RECORD) {
                        relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                    }
                    relatedCall.recordStateSet(Call.RECSTATE_PAUSED);
                }
                return;
            }
            // Clears whatever operation is pending, without changing the record state.
            if (evName.equals("RECORDCONVPAUSETIMEOUT")) {
                msg_data = parseParams(evData);
                relatedCall = getCallByChannel(paramsGetStringUmstNulls(msg_data, "CHAN"));
                if (relatedCall != null) {
                    relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                }
                return;
            }
            // Refusals of the recording commands clear whatever operation is pending, so the
            // record actions come back.
            if (evName.equals("NORECORDCONV")) {
                msg_data = parseParams(evData);
                relatedCall = getCallByChannel(paramsGetStringUmstNulls(msg_data, "CHAN"));
                if (relatedCall != null) {
                    relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                }
                return;
            }
            if (evName.equals("NOPAUSERECORDCONV")) {
                msg_data = parseParams(evData);
                relatedCall = getCallByChannel(paramsGetStringUmstNulls(msg_data, "CHAN"));
                if (relatedCall != null) {
                    relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                }
                return;
            }
            if (evName.equals("NOCONTINUERECORDCONV")) {
                msg_data = parseParams(evData);
                relatedCall = getCallByChannel(paramsGetStringUmstNulls(msg_data, "CHAN"));
                if (relatedCall != null) {
                    relatedCall.pendingOperationSet(Call.PENDINGOP_NONE);
                }
                return;
            }
        } finally {
            //notify about the call touched by the event
            if (relatedCall != null) {
                // Runs for every handler that set relatedCall, including those that returned early
                // after ignoring the event.
                log("EVENT_CALL_UPDATE on " + evName + ", call " + relatedCall.id);
                subscription().onEvent(EVENT_CALL_UPDATE, relatedCall);
            }
        }
    }

    /**
     * All diagnostics leave as LOG events through the subscription.
     */
    private void log(String message) {
        subscription().onEvent(EVENT_LOG, message);
    }

    /**
     * Seconds for the default-action timer started when a call starts ringing.
     */
    private int cfgPopupDuration() {
        return _cfgPopupDuration;
    }

    /**
     * Like the other one-argument cfg getters, true only for BOOL_TRUE; BOOL_UNKNOWN counts as
     * false.
     */
    private boolean cfgDialSupported() {
        return _cfgDialSupported == BOOL_TRUE;
    }

    private boolean cfgCtiOnly() {
        return _cfgCtiOnly == BOOL_TRUE;
    }

    private boolean cfgHandover() {
        return _cfgHandover == BOOL_TRUE;
    }

    private boolean cfgCtiTransfer() {
        return _cfgCtiTransfer == BOOL_TRUE;
    }

    private boolean cfgCtiHold() {
        return _cfgCtiHold == BOOL_TRUE;
    }

    /**
     * Returns the caller's default only while the flag is BOOL_UNKNOWN; setActions passes false.
     */
    private boolean cfgCtiHold(boolean defaultValue) {
        if (_cfgCtiHold == BOOL_UNKNOWN) {
            return defaultValue;
        } else {
            return _cfgCtiHold == BOOL_TRUE;
        }
    }

    private boolean cfgCtiTransfer(boolean defaultValue) {
        if (_cfgCtiTransfer == BOOL_UNKNOWN) {
            return defaultValue;
        } else {
            return _cfgCtiTransfer == BOOL_TRUE;
        }
    }

    private boolean cfgBargeIn() {
        return _cfgBargeIn == BOOL_TRUE;
    }

    private boolean cfgRecordAllowed() {
        return _cfgRecConvAllowed == BOOL_TRUE;
    }

    private boolean cfgRecordSupported() {
        return _cfgRecConvSupported == BOOL_TRUE;
    }

    private boolean cfgRecordAllIncoming() {
        return _cfgRecAllIncoming == BOOL_TRUE;
    }

    private boolean cfgCallPickup() {
        return _cfgCallPickupSupported == BOOL_TRUE;
    }

    private boolean cfgCallMonitoring() {
        return _cfgCallMonitoring == BOOL_TRUE;
    }

    /**
     * Mutable extension holder with public fields. Some code shares instances by reference
     * (cmdAnswer may receive phoneCurrent, commitHandover moves handoverPhone in) while other code
     * copies with Phone(Phone), so a change through one reference shows wherever it is shared.
     */
    public static class Phone {
        public int extType = EXTTYPE_NONE;
        public String ext = "";
        public String pbxId = "";

        public Phone() {
            extType = EXTTYPE_NONE;
            ext = "";
            pbxId = "";
        }

        /**
         * The type is inferred from the number's length through extTypeDetect.
         */
        public Phone(String ext) {
            this.ext = ext;
            extTypeDetect();
        }

        /**
         * Keeps the type given, with no inference.
         */
        public Phone(String ext, int extType, String pbxId) {
            this.ext = ext;
            this.extType = extType;
            this.pbxId = pbxId;
        }

        /**
         * Copies the three fields, so later changes to src do not reach the copy.
         */
        public Phone(Phone src) {
            this.ext = src.ext;
            this.extType = src.extType;
            this.pbxId = src.pbxId;
        }

        /**
         * Length alone decides: "1234" is internal, while "123456" and anything longer are
         * external; an empty ext counts as internal.
         */
        public void extTypeDetect() {
            extType = ext.length() < 6 ? EXTTYPE_INTERNAL : EXTTYPE_EXTERNAL;
        }

        @Override
        public String toString() {
            return ext;
        }

        /**
         * These codes travel as plain integers in the EXTTYPE, DESTEXTTYPE and TRANSFERTYPE tags
         * of commands and events.
         */
        public static final int EXTTYPE_NONE = 0, EXTTYPE_INTERNAL = 1, EXTTYPE_EXTERNAL = 2, EXTTYPE_LOCATIONID = 7, EXTTYPE_MAILBOX = 8,
                EXTTYPE_MAILBOXID = 9;
    }

    /**
     * Inner class keyed by callId and channel; validUntil sets when callBroadcastCleanup drops the
     * entry.
     */
    public class CallBroadcastDeadCall {
        public String callId;
        public String channel;
        public Date validUntil;
    }

    /**
     * One ringing leg of a broadcast call; it extends Phone so commands can use a leg wherever a
     * Phone is expected.
     */
    public class CallBroadcastCall extends Phone {
        public CallBroadcastCall(String ext, int extType, String pbxId,
                                 String broadcastSisChan) {
            super();
            this.ext = ext;
            this.extType = extType;
            this.pbxId = pbxId;
            this.broadcastSisChan = broadcastSisChan;
        }

        /**
         * Identifies the leg in the BROADCASTSISCHAN tag of NEWCALL, CONNECTED and CALLENDED
         * events.
         */
        public String broadcastSisChan;
    }

    
    /**
     * Inner class that uses the manager's fields and subscription. It keeps three pieces of state,
     * the call state, record state and one pending operation, and every setter for them ends in
     * setActions, which recomputes which Actions are enabled. Actions fire back into
     * CallMan.onAction, which calls the cmd methods here; those send UMST_COMMAND events and set
     * pending operations whose timers come back through onTimer.
     */
    public class Call {
        /**
         * Event names this class publishes through the manager's subscription.
         */
        public static final String EVENT_UMST_COMMAND = "UMST_COMMAND";
        public static final String EVENT_ACTIONS_CHANGED = "ACTIONS_CHANGED";
        public static final String EVENT_DEFAULT_ACTION_TIME = "DEFAULT_ACTION_TIME";
        public static final String EVENT_STATE_FAX = "STATE_FAX";
        public static final String EVENT_STATE_CHANGED = "STATE_CHANGED";
        public static final String EVENT_RECORD_STATE_CHANGED = "RECORD_STATE_CHANGED";
        public static final String EVENT_ATTENTION = "ATTENTION";

        /**
         * Choices for what onTimer does when the default-action timer of a ringing call expires.
         */
        public static final int DEFAULTACTION_NONE = 0;
        public static final int DEFAULTACTION_TAKECALL = 1;
        public static final int DEFAULTACTION_TAKEMESSAGE = 2;
        public static final int DEFAULTACTION_TRANSFER = 3;

        /**
         * A change of record state recomputes the actions and publishes RECORD_STATE_CHANGED.
         */
        public static final int RECSTATE_IDLE = 0;
        public static final int RECSTATE_RECORDING = 1;
        public static final int RECSTATE_PAUSED = 2;

        /**
         * A call has at most one pending operation; setting another replaces it and requests a new
         * timer through pendingOperationSet.
         */
        public static final int PENDINGOP_NONE = 0;
        public static final int PENDINGOP_DEFAULTACTION = 1;
        public static final int PENDINGOP_ANSWER = 2;
        public static final int PENDINGOP_HOLD = 3;
        public static final int PENDINGOP_STOPHOLD = 4;
        public static final int PENDINGOP_HOLDEND = 5;
        public static final int PENDINGOP_HOLDINFINITE = 6;
        public static final int PENDINGOP_RECALL = 7;
        public static final int PENDINGOP_RECORD = 8;
        public static final int PENDINGOP_HANGUP = 9;
        public static final int PENDINGOP_HANDOVER = 10;
        public static final int PENDINGOP_TRANSFERCOMPLETION = 11;
        public static final int PENDINGOP_DISPOSE = 12;

        /**
         * Any value other than FAXRESULT_NONE makes isFax() true for the rest of the call's life.
         */
        public static final int FAXRESULT_NONE = 0;
        public static final int FAXRESULT_SUCCESS = 1;
        public static final int FAXRESULT_FAILURE = -1;

        /**
         * Live states; CALLING, CONNECTED and ONHOLD are the ones in which areBothOnline() is
         * true.
         */
        public static final int STATE_UNKNOWN = 0;
        public static final int STATE_CALLING = 1;
        public static final int STATE_DIALING = 2;
        public static final int STATE_CONNECTED = 3;
        public static final int STATE_ONHOLD = 4;
        public static final int STATE_PLAYINGPROMPT = 5;
        public static final int STATE_RECEIVINGFAX = 6;
        public static final int STATE_LEAVINGMESSAGE = 7;
        public static final int STATE_FINISHED = 8;

        /**
         * Treated like FINISHED by the online checks, and they enable callback while making
         * transfer invalid.
         */
        public static final int STATE_DIALED = 116;
        public static final int STATE_ANSWERED = 113;
        public static final int STATE_MISSED = 115;
       

        /**
         * Fixed list in creation order, returned by actionBunch.
         */
        private Vector _actions = new Vector();

        /**
         * Field initialisers, including id, run before this body; each Action is stored in its
         * named field and the list at once. Actions start enabled until the first state, record or
         * pending-operation change runs setActions.
         */
        public Call() {
            //create actions
            _actions.addElement(actionAnswer = new ActionWithPhone(this, "answer"));
            _actions.addElement(actionAnswerAndRec = new ActionWithPhone(this, "answernrec"));
            _actions.addElement(actionCallback = new ActionNoParams(this, "callback"));
            _actions.addElement(actionTakeMsg = new ActionNoParams(this, "msg.take"));
            _actions.addElement(actionHold = new ActionNoParams(this, "hold.start"));
            _actions.addElement(actionStopHold = new ActionWithPhone(this, "hold.stop"));
            _actions.addElement(actionRecall = new ActionWithPhone(this, "recall"));
            _actions.addElement(actionTransfer = new ActionWithPhone(this, "transfer"));
            _actions.addElement(actionHandover = new ActionWithPhone(this, "handover"));
            _actions.addElement(actionRecordStart = new ActionNoParams(this, "rec.start"));
            _actions.addElement(actionRecordPause = new ActionNoParams(this, "rec.pause"));
            _actions.addElement(actionRecordContinue = new ActionNoParams(this, "rec.continue"));
            _actions.addElement(actionRecordStop = new ActionNoParams(this, "rec.stop"));
            _actions.addElement(actionHangup = new ActionNoParams(this, "hangup"));
            _actions.addElement(actionRemove = new ActionNoParams(this, "remove"));
        }

        /**
         * The leg most recently connected; CALLENDED compares ended legs against it.
         */
        public CallBroadcastCall broadcastActiveExtension;
        /**
         * Non-null marks a broadcast call; handlers set it to null to turn the call into a regular
         * one.
         */
        public Vector broadcastExtensions;
        public String broadcastInitialCallId;
        public String broadcastInitialChannel;

        /**
         * Local id from the shared seed, distinct from the server's callId; callsGet looks calls
         * up by it.
         */
        public String id = Integer.toString(++_callIdSeed);
        public String remoteName = "";
        public Phone remotePhone = new Phone();
        public Phone localPhone = new Phone();
        public Phone ringingPhone = new Phone();
        public String channel = "";
        public String faxChannel = "";
        public int faxResult = FAXRESULT_NONE;
        /**
         * Stays -1 until a FAXRECEIVE event reports a page.
         */
        public int faxPage = -1;
        /**
         * Destination saved while a hold is requested, so setOnHold can complete the transfer once
         * the hold is confirmed.
         */
        public Phone transferTo = null;
        public Phone handoverPhone = null;
        public boolean outgoing = false;
        /**
         * Set whenever the state becomes ONHOLD; CALLENDED reads it only in that state, so it is
         * set by then.
         */
        public Date holdStarted = null;
        /**
         * Seconds requested for the hold; -1 or 0 means no end, which gives the infinite-hold
         * reminders in setOnHold.
         */
        public int holdDuration = -1;
        /**
         * Lets only the first ONHOLD of a broadcast call become an infinite hold; it is cleared on
         * that first use or when a hold is requested after ringing.
         */
        public boolean broadcastInfiniteHold = true;
        public String callId = "";
        private int _callState = STATE_UNKNOWN;
        private int _recordState = RECSTATE_IDLE;
        private int _pendingOperation = PENDINGOP_NONE;
        /**
         * Generated for each hold request and sent with it, so HOLDSTARTED and NOSTOPHOLD can be
         * matched back through getCallUniversal.
         */
        private String holdSessionId = "";
        /**
         * Start time for getDuration, taken when the object is created rather than when the call
         * connects.
         */
        public Date created = new Date();
        public int disableButtons = BOOL_UNKNOWN;
        private int defaultAction = DEFAULTACTION_NONE;
        public Phone defaultActionPhone = null;
        /**
         * Frozen seconds since creation, stored when the call finishes.
         */
        private int _duration = 0;
        /**
         * When set, every command of this call carries it in an ONECHANTRANSFER tag.
         */
        public String oneChanTransfer = null;

        /**
         * Server overrides: when not UNKNOWN, setActions uses these instead of the login flags.
         */
        private int _answerAndRecordReportedByServer = BOOL_UNKNOWN;
        private int _recordableReportedByServer = BOOL_UNKNOWN;
        public int handoverEnabled = CallMan.BOOL_UNKNOWN;
        /**
         * Set when a transfer rollback arrives while a hold is still pending, so setOnHold
         * transfers back instead of holding.
         */
        private boolean holdRollback = false;

        /**
         * True while receiving a fax and, once a result is set, for good.
         */
        public boolean isFax() {
            return callStateGet() == STATE_RECEIVINGFAX || faxResult != FAXRESULT_NONE;
        }

        /**
         * Only for a ringing call with pickup supported does it request a 600-second hold; it
         * always returns true.
         */
        public boolean doTransferPrepare() {
            log("DoTransferPrepare. Start.");
            if (callStateGet() == STATE_CALLING) {
                log("DoTransferPrepare. Calling...");
                if (cfgCallPickup()) {
                    log("DoTransferPrepare. Call pick-up supported");
                    cmdHold(600);
                }
            }
            log("DoTransferPrepare. Stop.");
            return true;
        }

        /**
         * A held call is transferred back to its own extension; if a hold is still pending, the
         * flag makes setOnHold do that once the hold lands.
         */
        public void doTransferRollback() {
            log("DoTransferRollback. Start.");
            if (callStateGet() == STATE_ONHOLD) {
                log("DoTransferRollback. Transferring back...");
                cmdTransfer(localPhone);
            } else {
                if (pendingOperationGet() == PENDINGOP_HOLD) {
                    log("DoTransferRollback. Setting HoldRollback flag...");
                    holdRollback = true;
                } else {
                    log("DoTransferRollback. Nothing to do.");
                }
            }
            
            log("DoTransferRollback. Stop.");
        }

        /**
         * Appends the one-channel transfer tag when set and publishes the command string as
         * UMST_COMMAND.
         */
        private void cmd(String data) {
            if (oneChanTransfer != null) {
                data += "<ONECHANTRANSFER>" + oneChanTransfer + "</ONECHANTRANSFER>";
            }
            subscription().onEvent(EVENT_UMST_COMMAND, data);
        }

        /**
         * Sends TAKECALL to answer on ext. For a broadcast call still on the mailbox phone, ext is
         * replaced by the first ringing leg, or phoneCurrent when none remain, and that extension
         * also becomes RINGEXT. For a direct call, one with no channel, a pending answer starts a
         * 30-second timeout that finishes the call unless CONNECTED clears it first.
         */
        private void cmdAnswer(Phone ext) {
            log("CmdAnswer() Start.");
            String answerringRealExt, answerringRealExtPBXNode;
            answerringRealExt = ringingPhone.ext;
            answerringRealExtPBXNode = ringingPhone.pbxId;

            if (isBroadcast() && (localPhone.extType == Phone.EXTTYPE_MAILBOX)) {
                if (broadcastExtensions.size() > 0) {
                    log("CmdAnswer() Using first available extension as default one");
                    ext = (Phone) broadcastExtensions.elementAt(0);
                } else {
                    log("CmdAnswer() Using current extension as default one");
                    ext = phoneCurrent;
                }
                answerringRealExt = ext.ext;
                answerringRealExtPBXNode = ext.pbxId;
            }
            String data = "<CMD>TAKECALL</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>"
                    + ext.ext + "</EXT><EXTTYPE>" + Integer.toString(ext.extType) + "</EXTTYPE><PBXNODEID>" + ext.pbxId
                    + "</PBXNODEID><RINGEXT>" + answerringRealExt + "</RINGEXT><RINGEXTPBXNODEID>" + answerringRealExtPBXNode
                    + "</RINGEXTPBXNODEID>" + callerInfoTags();

            if (channel.length() == 0) {
                pendingOperationSet(PENDINGOP_ANSWER);
            }

            cmd(data);

            log("CmdAnswer() Stop.");
        }

        /**
         * Sends RECORDCONV to answer and record on ext. Here the mailbox test is on ext itself,
         * which equals localPhone when the action fires without a phone, because onAction
         * substitutes it.
         */
        private void cmdAnswerAndRec(Phone ext) {
            log("CmdAnswerAndRec() Start.");
            String answerringRealExt, answerringRealExtPBXNode;
            answerringRealExt = ringingPhone.ext;
            answerringRealExtPBXNode = ringingPhone.pbxId;

            if (isBroadcast() && (ext.extType == Phone.EXTTYPE_MAILBOX)) {
                if (broadcastExtensions.size() > 0) {
                    log("CmdAnswerAndRec() Using first available extension as default one");
                    ext = (Phone) broadcastExtensions.elementAt(0);
                } else {
                    log("CmdAnswerAndRec() Using current extension as default one");
                    ext = phoneCurrent;
                }
                answerringRealExt = ext.ext;
                answerringRealExtPBXNode = ext.pbxId;
            }

            String data = "<CMD>RECORDCONV</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>" + ext.ext
                    + "</EXT><EXTTYPE>" + Integer.toString(ext.extType) + "</EXTTYPE><PBXNODEID>" + ext.pbxId + "</PBXNODEID><RINGEXT>"
                    + answerringRealExt + "</RINGEXT><RINGEXTPBXNODEID>" + answerringRealExtPBXNode + "</RINGEXTPBXNODEID>" + callerInfoTags();

            cmd(data);

            log("CmdAnswerAndRec() Stop.");
        }

        /**
         * Dials the remote party from fromo; null falls back to phoneCurrent, though onAction
         * never passes null because it substitutes localPhone. External numbers are formatted, and
         * STARTRECORD is always 0.
         */
        protected void cmdCallback(Phone fromo) {
            log("CmdCallback() Start.");
            if (fromo == null) {
                fromo = phoneCurrent;
            }

            String num1 = remotePhone.ext;
            if (remotePhone.extType == Phone.EXTTYPE_EXTERNAL) {
                num1 = phoneFormat(num1);
            }
            String data = "<CMD>CALL</CMD><MBXID>" + _mbxId + "</MBXID><EXT>" + fromo.ext + "</EXT><EXTTYPE>" + Integer.toString(fromo.extType)
                    + "</EXTTYPE><PBXNODEID>" + fromo.pbxId + "</PBXNODEID><NUM>" + num1 + "</NUM>" + "<DESTEXTTYPE>"
                    + Integer.toString(remotePhone.extType) + "</DESTEXTTYPE>" + "<DESTPBXNODEID>" + remotePhone.pbxId + "</DESTPBXNODEID>"
                    + "<STARTRECORD>0</STARTRECORD>";
            cmd(data);

            log("CmdCallback() Stop.");
        }

        /**
         * Refused unless canHandover() passes. For a broadcast call with a mailbox destination,
         * the first leg, or phoneCurrent, is the source. An external dest.ext is rewritten in
         * place, so the caller's Phone changes; a copy is kept in handoverPhone for HANDOVEROK.
         */
        private boolean cmdHandover(Phone dest) {
            log("CmdHandover() Start.");
            String fromExt, fromPbxId;
            int fromExtType;
            fromExt = localPhone.ext;
            fromPbxId = localPhone.pbxId;
            fromExtType = localPhone.extType;
            if (isBroadcast() && (dest.extType == Phone.EXTTYPE_MAILBOX)) {
                if (broadcastExtensions.size() > 0) {
                    log("CmdHandover() Using first available broadcast extension as default one");
                    fromExt = ((Phone) broadcastExtensions.elementAt(0)).ext;
                    fromPbxId = ((Phone) broadcastExtensions.elementAt(0)).pbxId;
                    fromExtType = ((Phone) broadcastExtensions.elementAt(0)).extType;
                } else {
                    log("CmdHandover() Using current extension as default one");
                    fromExt = phoneCurrent.ext;
                    fromPbxId = phoneCurrent.pbxId;
                    fromExtType = phoneCurrent.extType;
                }
            }

            boolean result = true;
            if (!canHandover()) {
                result = false;
                log("CmdHandover() Can't handover");
            } else {
                if (dest.extType == Phone.EXTTYPE_EXTERNAL) {
                    dest.ext = phoneFormat(dest.ext);
                }

                String data = "<CMD>HANDOVER</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>"
                        + fromExt + "</EXT><EXTTYPE>" + Integer.toString(fromExtType) + "</EXTTYPE><PBXNODEID>" + fromPbxId + "</PBXNODEID><DESTEXT>"
                        + dest.ext + "</DESTEXT><DESTEXTTYPE>" + Integer.toString(dest.extType) + "</DESTEXTTYPE><DESTPBXNODEID>" + dest.pbxId
                        + "</DESTPBXNODEID>";
                handoverPhone = new Phone(dest);
                cmd(data);
                pendingOperationSet(PENDINGOP_HANDOVER);
            }

            log("CmdHandover() Stop: " + result);
            return result;
        }

        /**
         * Pending hangup is set first, so a 10-second timer finishes the call if the server never
         * confirms.
         */
        private void cmdHangup() {
            log("CmdHangup() Start.");
            pendingOperationSet(PENDINGOP_HANGUP);
            // A broadcast call sends one HANGUP per ringing leg and then empties the list; the
            // Vector stays non-null, so the call is still broadcast.
            if (isBroadcast() && this.broadcastExtensions.size() > 0) {
                //hang up every ringing extension of the broadcast call
                Vector broadcastExtensions = this.broadcastExtensions;
                for (int i = 0; i < broadcastExtensions.size(); i++) {
                    Phone item = (Phone) broadcastExtensions.elementAt(i);
                    String data = "<CMD>HANGUP</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>"
                            + item.ext + "</EXT><EXTTYPE>" + Integer.toString(item.extType) + "</EXTTYPE><PBXNODEID>" + item.pbxId
                            + "</PBXNODEID>";
                    cmd(data);
                }
                broadcastExtensions.removeAllElements();
                return;
            }
            String data = "<CMD>HANGUP</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>"
                    + localPhone.ext + "</EXT><EXTTYPE>" + Integer.toString(localPhone.extType) + "</EXTTYPE><PBXNODEID>" + localPhone.pbxId
                    + "</PBXNODEID>";
            cmd(data);
            log("CmdHangup() Stop.");
        }

        /**
         * A ringing call is held for 180 seconds, any other for an indefinite hold sent as -1.
         */
        private void cmdHold() {
            log("CmdHold() Start.");
            int duration;
            if (callStateGet() == STATE_CALLING) {
                duration = 180;
                log("CmdHold() No listeners for ReqHoldDuration, using default value: " + Integer.toString(180));
            } else {
                duration = -1;
            }
            cmdHold(duration);
            log("CmdHold() Stop.");
        }

        /**
         * Each request creates a new hold session id. A broadcast call on the mailbox phone
         * permanently takes a copy of phoneCurrent as its local phone and uses its first leg, or
         * phoneCurrent, as RINGEXT. The pending hold arms a 40-second timer that finishes the call
         * if HOLDSTARTED never arrives.
         */
        private void cmdHold(int holdDuration) {
            log("CmdHold(" + holdDuration + ") Start.");
            String fromNumber, fromPbxNode;
            fromNumber = ringingPhone.ext;
            fromPbxNode = ringingPhone.pbxId;

            this.holdDuration = holdDuration;
            holdSessionIdGenerate();
            if (isBroadcast()) {
                if (callStateGet() != STATE_CALLING) {
                    broadcastInfiniteHold = false;
                    log("CmdHold() BroadcastInfiniteHold has been set to false because the call is not in ringing state");
                }
                if (localPhone.extType == Phone.EXTTYPE_MAILBOX) {
                    log("CmdHold() Our extension has been set to default");
                    localPhone = new Phone(phoneCurrent);
                    if (broadcastExtensions.size() > 0) {
                        log("CmdHold() Using first available broadcast extension as a ringing extension");
                        fromNumber = ((Phone) broadcastExtensions.elementAt(0)).ext;
                        fromPbxNode = ((Phone) broadcastExtensions.elementAt(0)).pbxId;
                    } else {
                        log("CmdHold() Using current extension as a ringing extension");
                        fromNumber = phoneCurrent.ext;
                        fromPbxNode = phoneCurrent.pbxId;
                    }
                }
            }
            String data = "<CMD>PLSHOLD</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><SECS>"
                    + Integer.toString(this.holdDuration) + "</SECS><EXT>" + localPhone.ext + "</EXT><EXTTYPE>" + Integer.toString(localPhone.extType)
                    + "</EXTTYPE><PBXNODEID>" + localPhone.pbxId + "</PBXNODEID><RINGEXT>" + fromNumber + "</RINGEXT><RINGEXTPBXNODEID>"
                    + fromPbxNode + "</RINGEXTPBXNODEID>" + "<HOLDSESSIONID>" + holdSessionId + "</HOLDSESSIONID>" + "<CALLERID>"
                    + remotePhone.ext + "</CALLERID>" + "<CALLERIDNAME>" + remoteName + "</CALLERIDNAME>" + "<CALLERPBXNODEID>"
                    + remotePhone.pbxId + "</CALLERPBXNODEID>";
            pendingOperationSet(PENDINGOP_HOLD);

            cmd(data);

            log("CmdHold(" + Integer.toString(holdDuration) + ") Stop.");
        }

        /**
         * Refused while another operation is in progress. Without call monitoring no confirmation
         * can arrive, so the call is finished at once; with it, a pending recall waits for the
         * server.
         */
        private void cmdRecall(Phone from) {
            log("CmdRecall() Start.");
            if (from == null) {
                from = localPhone;
            }
            if (pendingOperationInProgress()) {
                log("CmdRecall() An operation is peding, exiting");
            } else {
                String data = "<CMD>RECALL</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN>" + "<EXT>"
                        + phoneFormat(from) + "</EXT>" + "<EXTTYPE>" + Integer.toString(from.extType) + "</EXTTYPE>" + "<PBXNODEID>" + from.pbxId
                        + "</PBXNODEID>";
                cmd(data);

                if (cfgCallMonitoring()) {
                    pendingOperationSet(PENDINGOP_RECALL);
                } else {
                    log("cmdRecall() No call monitoring, initiating self-destruction...");
                    callStateSet(STATE_FINISHED);
                }
            }

            log("CmdRecall() Stop.");
        }

        /**
         * The pending record request disables the record actions until the server answers with a
         * continue, pause or refusal event.
         */
        private void cmdRecordContinue() {
            log("CmdRecordContinue() Start.");
            pendingOperationSet(PENDINGOP_RECORD);
            String data = "<CMD>CONTINUERECORDCONV</CMD><MBXID>" + _mbxId + "</MBXID><CHAN>" + channel + "</CHAN>";
            cmd(data);
            log("CmdRecordContinue() Stop.");
        }

        /**
         * Same pending-record rule as continue; RECORDCONVPAUSED clears it.
         */
        private void cmdRecordPause() {
            log("CmdRecordPause() Start.");
            pendingOperationSet(PENDINGOP_RECORD);
            String data = "<CMD>PAUSERECORDCONV</CMD><MBXID>" + _mbxId + "</MBXID><CHAN>" + channel + "</CHAN>";
            cmd(data);
            log("CmdRecordPause() Stop.");
        }

        /**
         * Gives "" when there is no caller number and no name; the PBX tag goes out only together
         * with a caller number.
         */
        private String callerInfoTags() {
            String t1 = "";
            if (remotePhone != null) {
                if (remotePhone.ext != null) {
                    if (remotePhone.ext.length() > 0) {
                        String pbx = "";
                        if (remotePhone.pbxId != null) {
                            pbx = remotePhone.pbxId;
                        }
                        t1 += "<CALLERID>" + remotePhone.ext + "</CALLERID><CALLERPBXNODEID>" + pbx + "</CALLERPBXNODEID>";
                    }
                }
            }
            if (remoteName != null) {
                if (remoteName.length() > 0) {
                    t1 += "<CALLERIDNAME>" + remoteName + "</CALLERIDNAME>";
                }
            }
            return t1;
        }

        /**
         * Sends RECORDCONV with empty CHAN and RINGEXT, leaving the call to be matched by call id
         * and local extension.
         */
        private void cmdRecordStart() {
            log("CmdRecordStart() Start.");
            String data = "<CMD>RECORDCONV</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN></CHAN><EXT>" + localPhone.ext
                    + "</EXT><EXTTYPE>" + Integer.toString(localPhone.extType) + "</EXTTYPE><PBXNODEID>" + localPhone.pbxId
                    + "</PBXNODEID><RINGEXT></RINGEXT><RINGEXTPBXNODEID></RINGEXTPBXNODEID>" + callerInfoTags();

            pendingOperationSet(PENDINGOP_RECORD);
            cmd(data);
            log("CmdRecordStart() Stop.");
        }

        /**
         * Marks a pending record request before sending, like the other record commands.
         */
        private void CmdRecordStop() {
            log("CmdRecordStop() Start.");
            pendingOperationSet(PENDINGOP_RECORD);
            String data = "<CMD>STOPRECORDCONV</CMD><MBXID>" + _mbxId + "</MBXID><CHAN>" + channel  + "</CHAN><EXT>" + localPhone.ext
                    + "</EXT><EXTTYPE>" + Integer.toString(localPhone.extType) + "</EXTTYPE><PBXNODEID>" + localPhone.pbxId + "</PBXNODEID>";
            cmd(data);
            log("CmdRecordStop() Stop.");
        }

        /**
         * Only sends the cancel when a handover is pending and returns whether it did; the pending
         * state itself is left for the server's HANDOVERFAILED or HANDOVEROK.
         */
        private boolean cmdStopHandover() {
            log("CmdStopHandover() Start.");
            boolean result = false;
            if (pendingOperationGet() != PENDINGOP_HANDOVER) {
                log("CmdStopHandover() Handover is not pending...");
            } else {
                String data = "<CMD>HANDOVERCANCEL</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>"
                        + localPhone.ext + "</EXT><EXTTYPE>" + Integer.toString(localPhone.extType) + "</EXTTYPE><PBXNODEID>" + localPhone.pbxId
                        + "</PBXNODEID>";
                cmd(data);
                result = true;
            }
            log("CmdStopHandover() Stop: " + result);
            return result;
        }

        /**
         * Takes the call off hold toward to, with an external number formatted, and sends the
         * stored hold session id; a 5-second pending stop-hold finishes the call unless a reply
         * clears it.
         */
        private void cmdStopHold(Phone to) {
            log("CmdStopHold() Start.");
            String destNumber = to.ext;
            if (to.extType == Phone.EXTTYPE_EXTERNAL) {
                destNumber = phoneFormat(destNumber);
            }

            String data = "<CMD>STOPHOLD</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><EXT>"
                    + localPhone.ext + "</EXT><EXTTYPE>" + Integer.toString(localPhone.extType) + "</EXTTYPE><PBXNODEID>" + localPhone.pbxId
                    + "</PBXNODEID><TRANSFERTO>" + destNumber + "</TRANSFERTO><TRANSFERTYPE>" + Integer.toString(to.extType) + "</TRANSFERTYPE>"
                    + "<TRANSFERPBXNODEID>" + to.pbxId + "</TRANSFERPBXNODEID>" + "<HOLDSESSIONID>" + holdSessionId + "</HOLDSESSIONID>";
            cmd(data);
            pendingOperationSet(PENDINGOP_STOPHOLD);
            log("CmdStopHold() Stop.");
        }

        /**
         * grt is sent as the GRT tag while the other greeting tags are always 0; a broadcast call
         * on the mailbox phone uses its first leg, or phoneCurrent, as RINGEXT.
         */
        private void cmdTakeMessage(int grt) {
            log("CmdTakeMessage() Start.");
            String answerringRealExt, answerringRealExtPBXNode;
            answerringRealExt = ringingPhone.ext;
            answerringRealExtPBXNode = ringingPhone.pbxId;
            if (isBroadcast() && (localPhone.extType == Phone.EXTTYPE_MAILBOX)) {
                if (broadcastExtensions.size() > 0) {
                    log("CmdTakeMessage() Using first available extension as default one");
                    answerringRealExt = ((Phone) broadcastExtensions.elementAt(0)).ext;
                    answerringRealExtPBXNode = ((Phone) broadcastExtensions.elementAt(0)).pbxId;
                } else {
                    log("CmdTakeMessage() Using current extension as default one");
                    answerringRealExt = phoneCurrent.ext;
                    answerringRealExtPBXNode = phoneCurrent.pbxId;
                }
            }
            String data = "<CMD>TAKEMSG</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN><GRT>"
                    + Integer.toString(grt) + "</GRT><GRTLANG>0</GRTLANG><GRTTYPE>0</GRTTYPE><GRTLOCID>0</GRTLOCID><RINGEXT>" + answerringRealExt
                    + "</RINGEXT><RINGEXTPBXNODEID>" + answerringRealExtPBXNode + "</RINGEXTPBXNODEID>" + callerInfoTags();
            cmd(data);

            log("CmdTakeMessage() Stop.");
        }

        /**
         * Works on a copy so formatting does not change the caller's Phone. Three paths: a ringing
         * call without pickup gets TRANSFER and is finished at once; a held call is released
         * toward the target through cmdStopHold; a ringing call with pickup, or a connected call,
         * saves the target and asks for a hold, and setOnHold sends the transfer once the hold is
         * confirmed.
         */
        private boolean cmdTransfer(Phone to) {
            log("CmdTransfer() Start.");
            boolean result = true;
            Phone trueTo = new Phone(to);
            if (trueTo.extType == Phone.EXTTYPE_EXTERNAL) {
                trueTo.ext = phoneFormat(trueTo.ext);
            }
            if (!cfgCallPickup() && callStateGet() == STATE_CALLING) {
                log("CmdTransfer() Using transfer command");

                String data = "<CMD>TRANSFER</CMD><MBXID>" + _mbxId + "</MBXID><CALLID>" + callId + "</CALLID><CHAN>" + channel + "</CHAN>"
                        + "<TRANSFERTO>" + trueTo.ext + "</TRANSFERTO>" + "<TRANSFERTYPE>" + Integer.toString(trueTo.extType) + "</TRANSFERTYPE>"
                        + "<PBXNODEID>" + trueTo.pbxId + "</PBXNODEID>" + "<RINGEXT>" + ringingPhone.ext + "</RINGEXT>" + "<RINGEXTPBXNODEID>"
                        + ringingPhone.pbxId + "</RINGEXTPBXNODEID>";
                cmd(data);
                callStateSet(STATE_FINISHED);
            } else if (callStateGet() == STATE_ONHOLD) {
                log("CmdTransfer() On hold, going to pick the call up");
                cmdStopHold(trueTo);
            } else {
                switch (callStateGet()) {
                    case STATE_DIALED:
                    case STATE_ANSWERED:
                    case STATE_MISSED:
                    case STATE_RECEIVINGFAX:
                    case STATE_PLAYINGPROMPT:
                    case STATE_LEAVINGMESSAGE:
                    case STATE_FINISHED:
                        log("CmdTransfer() Invalid call state: " + Integer.toString(callStateGet()));
                        result = false;
                        break;
                    default:
                        log("CmdTransfer() Call pickup is supported, need to place the call on hold first. Saving the number and going to hold");
                        // A second transfer during a pending hold keeps the destination saved by
                        // the first.
                        if (pendingOperationGet() == PENDINGOP_HOLD) {
                            log("CmdTransfer() Hold already requested, skipping...");
                            break;
                        }
                        transferTo = trueTo;
                        cmdHold();
                        break;
                }
            }
            log("CmdTransfer() Stop, " + (result ? "True" : "False"));
            return result;
        }

        private void attractUserAttentionPolite() {
            subscription().onEvent(EVENT_ATTENTION, this);
        }

        /**
         * Called for HOLDSTARTED. A call already on hold only asks for attention. With a rollback
         * flagged, the call is transferred back to its own extension before the state changes.
         * Otherwise it becomes ONHOLD and a positive duration arms a HOLDEND timer for that many
         * seconds, while any other value gives PENDINGOP_HOLDINFINITE.
         */
        public void setOnHold(int duration) {
            Phone transferTo = null;
            if (callStateGet() == STATE_ONHOLD) {
                attractUserAttentionPolite();
            } else {
                holdDuration = duration;
                if (holdRollback) {
                    log("SetOnHold() HoldRollback flag set, transferring back to default extension");
                    holdRollback = false;
                    this.transferTo = null;
                    cmdTransfer(localPhone);
                    return;
                }
                // For a broadcast call this may first set an infinite hold; the branch below then
                // sets the operation that applies.
                callStateSet(STATE_ONHOLD);
                if (this.holdDuration > 0) {
                    pendingOperationSet(PENDINGOP_HOLDEND);
                    setTimer(duration);
                } else {
                    pendingOperationSet(PENDINGOP_HOLDINFINITE);
                }
                // The saved target is cleared before use; since the state is now ONHOLD,
                // cmdTransfer sends STOPHOLD toward it.
                if (this.transferTo != null) {
                    transferTo = this.transferTo;
                    this.transferTo = null;
                }
                if (transferTo != null) {
                    log("SetOnHold() We have a number to transfer the call to: " + transferTo.toString());
                    cmdTransfer(transferTo);
                }
            }
        }

        public boolean isBroadcast() {
            return broadcastExtensions != null;
        }

        /**
         * Requests a timer of period seconds through the subscription as SET_TIMER.
         */
        private void setTimer(int period) {
            subscription().onEvent(EVENT_SET_TIMER, new Object[] { this,
                    new Integer(period) });
        }

        /**
         * Handles a timer expiry. An infinite hold only asks for attention while the call is still
         * held and leaves that operation in place. Otherwise the pending operation is cleared
         * first, so commands sent from the switch can set a new one. An unanswered answer, hold or
         * stop-hold finishes the call, and DISPOSE removes it.
         */
        public void onTimer() {
            int pendingOperation = pendingOperationGet();
            if (pendingOperation == PENDINGOP_HOLDINFINITE) {
                if (callStateGet() == STATE_ONHOLD) {
                    attractUserAttentionPolite();
                } else {
                    pendingOperationSet(PENDINGOP_NONE);
                }
                return;
            }

            pendingOperationSet(PENDINGOP_NONE);
            switch (pendingOperation) {
                case PENDINGOP_DEFAULTACTION:
                    // defaultAction decides what an expired ringing popup does; TAKECALL answers
                    // on phoneCurrent unless defaultActionPhone names another extension.
                    switch (defaultAction) {
                        case DEFAULTACTION_TRANSFER:
                            if (defaultActionPhone == null) {
                                log("TimerPendingActionTick() The destination to transfer to is not specified, nothing to do");
                            } else {
                                log("TimerPendingActionTick() Transfer");
                                cmdTransfer(defaultActionPhone);
                            }
                            break;
                        case DEFAULTACTION_TAKEMESSAGE:
                            log("TimerPendingActionTick() Take message");
                            cmdTakeMessage(0);
                            break;
                        case DEFAULTACTION_TAKECALL:
                            log("TimerPendingActionTick() Take call");
                            if (defaultActionPhone == null) {
                                cmdAnswer(phoneCurrent);
                            } else {
                                cmdAnswer(defaultActionPhone);
                            }
                            break;
                        default:
                            log("TimerPendingActionTick() Nothing to do");
                    }
                    break;
                case PENDINGOP_ANSWER:
                    log("TimerPendingActionTick() Still not connected, initiating self-destruction...");
                    callStateSet(STATE_FINISHED);
                    break;
                case PENDINGOP_HOLD:
                    log("TimerPendingActionTick() Hold time is out");
                    callStateSet(STATE_FINISHED);
                    break;
                case PENDINGOP_HOLDEND:
                    log("TimerPendingActionTick() Hold time is out");
                    callStateSet(STATE_FINISHED);
                    break;
                case PENDINGOP_STOPHOLD:
                    log("TimerPendingActionTick() StopHold time is out");
                    callStateSet(STATE_FINISHED);
                    break;
                case PENDINGOP_DISPOSE:
                    removeCall(this);
                    break;
                case PENDINGOP_HANGUP:
                    log("TimerPendingActionTick() Hangup still not confirmed by server, assume the call is finished");
                    callStateSet(STATE_FINISHED);
                    break;
                default:
                    log("TimerPendingActionTick() Error - pending operation not handled: " + Integer.toString(pendingOperation));
                    break;
            }
            log("EVENT_CALL_UPDATE on timer, call " + id);
            // Published even after DISPOSE has removed the call, on top of removeCall's own
            // events.
            subscription().onEvent(EVENT_CALL_UPDATE, this);
        }

        /**
         * While both sides are online (CALLING, CONNECTED, ONHOLD) it counts seconds since
         * creation; otherwise it returns the value frozen at finish, which is 0 before that.
         */
        public int getDuration() {
            int seconds;
            if (areBothOnline()) {
                seconds = (int) ((new Date().getTime() - created.getTime()) / 1000);
            } else {
                seconds = _duration;
            }
            return seconds;
        }

        public int callStateGet() {
            return _callState;
        }

        /**
         * Unchanged values return early to avoid a redundant setActions pass.
         */
        private void recordableReportedByServerSet(int value) {
            if (_recordableReportedByServer == value) {
                return;
            }
            _recordableReportedByServer = value;
            setActions();
        }

        private void answerAndRecordReportedByServerSet(int report) {
            if (_answerAndRecordReportedByServer == report) {
                return;
            }
            _answerAndRecordReportedByServer = report;
            setActions();
        }

        private void reportCallFax() {
            subscription().onEvent(EVENT_STATE_FAX, this);
        }

        private void reportCallStateChanged() {
            subscription().onEvent(EVENT_STATE_CHANGED, this);
        }

        public int recordStateGet() {
            return _recordState;
        }

        public boolean isOtherPartyOnline() {
            switch (callStateGet()) {
                case STATE_DIALED:
                case STATE_ANSWERED:
                case STATE_MISSED:
                case STATE_FINISHED:
                case STATE_UNKNOWN:
                case STATE_DIALING:
                    return false;
            }
            return true;
        }

        /**
         * Unlike isOtherPartyOnline, prompt, fax and message states count as the user not being on
         * the call.
         */
        public boolean areWeOnline() {
            switch (callStateGet()) {
                case STATE_DIALED:
                case STATE_ANSWERED:
                case STATE_MISSED:
                case STATE_PLAYINGPROMPT:
                case STATE_RECEIVINGFAX:
                case STATE_FINISHED:
                case STATE_LEAVINGMESSAGE:
                case STATE_UNKNOWN:
                    return false;
            }
            return true;
        }

        public boolean areBothOnline() {
            return isOtherPartyOnline() && areWeOnline();
        }

        /**
         * An unchanged state returns early, so RECORD_STATE_CHANGED fires only on real changes.
         */
        private void recordStateSet(int state) {
            if (state == _recordState) {
                return;
            }
            _recordState = state;
            setActions();
            subscription().onEvent(EVENT_RECORD_STATE_CHANGED, this);
        }

        /**
         * Applies the side effects of a new state: CALLING starts the default-action timer,
         * FINISHED freezes the duration and arms a 10-second dispose, ONHOLD stamps holdStarted,
         * and other states clear the pending operation. It then recomputes actions and publishes
         * STATE_CHANGED, plus STATE_FAX for a fax.
         */
        public void callStateSet(int state) {
            if (state == _callState) {
                // state duplication prevention
                return;
            }

            _callState = state;
            // A pending recall survives moves between prompt, fax and message states but is
            // dropped on any other state.
            if (_callState != STATE_PLAYINGPROMPT && _callState != STATE_RECEIVINGFAX && _callState != STATE_LEAVINGMESSAGE) {
                if (pendingOperationGet() == PENDINGOP_RECALL) {
                    log("CallState.set() Pending recall has been reset");
                    pendingOperationSet(PENDINGOP_NONE);
                }
            }

            switch (_callState) {
                case STATE_CALLING:
                    pendingOperationSet(PENDINGOP_DEFAULTACTION);
                    break;
                case STATE_FINISHED:
                    _duration = (int) ((new Date().getTime() - created.getTime()) / 1000);
                    pendingOperationSet(CallMan.Call.PENDINGOP_DISPOSE);
                    break;
                case STATE_ONHOLD:
                    holdStarted = new Date();
                    // Only the first hold of a broadcast call is assumed infinite; a confirmed
                    // hold request is otherwise cleared, and other pending operations are kept.
                    if (isBroadcast() && (broadcastInfiniteHold)) {
                        broadcastInfiniteHold = false;
                        log("CallState.set() Assume infinite hold");
                        pendingOperationSet(PENDINGOP_HOLDINFINITE);
                    } else if (pendingOperationGet() == PENDINGOP_HOLD) {
                        pendingOperationSet(PENDINGOP_NONE);
                    }
                    break;
                default:
                    pendingOperationSet(PENDINGOP_NONE);
                    break;
            }
            setActions();
            reportCallStateChanged();
            if (state == STATE_RECEIVINGFAX) {
                reportCallFax();
            }
            log("CallState.set() Stop.");
        }

        private int pendingOperationGet() {
            return _pendingOperation;
        }

        /**
         * Single slot; each value picks its own timeout in seconds: dispose 10, hangup 10, answer
         * 30, infinite hold 30, stop-hold 5, hold 40, default action the popup duration; HOLDEND
         * sets none because setOnHold arms it, and the rest, NONE included, send 0. Listener
         * exceptions are logged instead of propagated, and a failed default action reverts to
         * NONE.
         */
        private void pendingOperationSet(int po) {
            if (_pendingOperation == po) {
                return; // triggering prevention
            }
            try {
                _pendingOperation = po;
                switch (po) {
                    case PENDINGOP_DISPOSE:
                        setTimer(10);
                        break;
                    case PENDINGOP_HANGUP:
                        setTimer(10);
                        break;
                    case PENDINGOP_ANSWER:
                        setTimer(30);
                        break;
                    case PENDINGOP_HOLDEND:
                        break;
                    case PENDINGOP_HOLDINFINITE:
                        setTimer(30);
                        break;
                    case PENDINGOP_DEFAULTACTION:
                        try {
                            setTimer(cfgPopupDuration());
                            log("PendingOperation.set() Requesting for default action");
                            subscription().onEvent(EVENT_DEFAULT_ACTION_TIME, this);
                        } catch (Exception ex) {
                            log("PendingOperation.set() Can't set timer for default action: " + ex.toString());
                            _pendingOperation = PENDINGOP_NONE;
                        }
                        break;
                    case PENDINGOP_STOPHOLD:
                        setTimer(5);
                        break;
                    case PENDINGOP_HOLD:
                        setTimer(40);
                        break;
                    default:
                        setTimer(0);
                        break;
                }
            } catch (Exception ex) {
                log(ex.toString());
            }
            setActions();
            log("PendingOperation.set() Stop.");
        }

        /**
         * Operations still waiting for a server reply; while one is set most actions are disabled,
         * whereas default action, answer, hangup, hold end, infinite hold and dispose do not
         * block.
         */
        private boolean pendingOperationInProgress() {
            int pendingOp = pendingOperationGet();
            return pendingOp == PENDINGOP_RECORD || pendingOp == PENDINGOP_HOLD || pendingOp == PENDINGOP_STOPHOLD || pendingOp == PENDINGOP_RECALL || pendingOp == PENDINGOP_HANDOVER
                    || pendingOp == PENDINGOP_TRANSFERCOMPLETION;
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public Vector actionBunch() {
            return _actions;
        }

        public ActionNoParams actionRecordStart;
        public ActionNoParams actionRecordStop;
        public ActionNoParams actionRecordPause;
        public ActionNoParams actionRecordContinue;
        public ActionNoParams actionCallback;
        public ActionNoParams actionHangup;
        public ActionNoParams actionTakeMsg;
        public ActionNoParams actionHold;
        public ActionNoParams actionRemove;

        public ActionWithPhone actionAnswer;
        public ActionWithPhone actionAnswerAndRec;
        public ActionWithPhone actionHandover;
        public ActionWithPhone actionRecall;
        public ActionWithPhone actionTransfer;
        public ActionWithPhone actionStopHold;

        /**
         * Uniqueness rests on the shared seed; the Date hash part only adds a time-dependent
         * suffix.
         */
        public void holdSessionIdGenerate() {
            holdSessionId = Integer.toString(++_callIdSeed) + "M" + Integer.toString((new Date()).hashCode());
        }

        public boolean isConversation() {
            return (callStateGet() != STATE_PLAYINGPROMPT) && (callStateGet() != STATE_LEAVINGMESSAGE);
        }

        /**
         * A call without a channel is treated as direct, which changes what setActions allows
         * while ringing.
         */
        private boolean isDirectCall() {
            return channel.length() == 0;
        }

        private boolean handoverEnabledGet() {
            return handoverEnabled == BOOL_TRUE;
        }

        /**
         * Last check result, so canHandover logs only when the outcome changes; -1 makes the first
         * check always log.
         */
        private int _HandoverCheckResult = -1;

        /**
         * Checks in order: the call-level flag, an idle recorder, no pending operation other than
         * the default action, and CONNECTED state. The code adds 20 times the operation or state
         * value so each reason differs. Example: a pending hold (3) gives 66, and a CALLING state
         * (1) gives 27.
         */
        public boolean canHandover() {
            int code;
            String result;

            if (!handoverEnabledGet()) {
                result = "Handover disabled on call level";
                code = 3;
            } else if (recordStateGet() != RECSTATE_IDLE) { //Requirement: no record in progress
                result = "Call record is active";
                code = 4;
            } else if (pendingOperationGet() != PENDINGOP_NONE && pendingOperationGet() != PENDINGOP_DEFAULTACTION) { //Requirement: only pending operation allowed to handover is defaultAction
                result = "Operation pending: " + Integer.toString(pendingOperationGet());
                code = 6 + (20 * pendingOperationGet());
            } else if (callStateGet() != STATE_CONNECTED) { //Requirement: only handover allowed in connected state
                result = "Inappropriative call state: " + Integer.toString(callStateGet());
                code = 7 + (20 * callStateGet());
            } else {
                result = "Handover permitted";
                code = 0;
            }

            //log only when the result changes
            if (code != _HandoverCheckResult) {
                _HandoverCheckResult = code;
                log("CanHandover() Result: " + result);
            }

            return code == 0;
        }

        /**
         * Moves the confirmed handover destination into localPhone and clears the pending handover
         * if it is still set.
         */
        protected void commitHandover() {
            log("CommitHandover()");
            if (handoverPhone != null) {
                localPhone = handoverPhone;
                handoverPhone = null;
            }
            if (pendingOperationGet() == PENDINGOP_HANDOVER) {
                pendingOperationSet(PENDINGOP_NONE);
            }
        }

        /**
         * Recomputes every action's enabled flag from call state, record state, pending operation,
         * per-call server overrides and the login flags; each state setter calls it, so the flags
         * always match the latest change.
         */
        private void setActions() {
            log("SetActions() Start.");

            boolean current;

            //Answer & Record
            ///Incoming call, preparation stage
            current = callStateGet() == Call.STATE_CALLING;
            // For a ringing call the first applicable rule wins: a per-call server value, then
            // record not allowed or not supported, then a direct call without barge-in, then the
            // CTI ring-answer flag for direct calls.
            if (current) {
                if (_answerAndRecordReportedByServer != BOOL_UNKNOWN) {
                    current = _answerAndRecordReportedByServer == BOOL_TRUE;
                    log("SetActions() Answer & record has been configured by server, enabled: " + (current ? "yes" : "no"));
                } else if (!cfgRecordAllowed()) {
                    current = false;
                    log("SetActions() Answer & record disabled: record not allowed");
                } else if (!cfgRecordSupported()) {
                    current = false;
                    log("SetActions() Answer & record disabled: record not supported");
                } else if (isDirectCall() && !cfgBargeIn()) {
                    current = false;
                    log("SetActions() Answer & record disabled: direct call with no barge-in");
                } else if (isDirectCall() && (_cfgCtiRingAnswer != BOOL_UNKNOWN)) {
                    current = _cfgCtiRingAnswer == BOOL_TRUE;
                    log("SetActions() Answer & record has been configured by server (CtiRingAnswer), enabled: " + (current ? "yes" : "no"));
                }
            }
            // An operation awaiting the server disables it whatever the rules above decided.
            actionAnswerAndRec.enabled = current & !pendingOperationInProgress();

            //Answer
            ///Incoming call, preparation stage
            current = callStateGet() == Call.STATE_CALLING;
            // Plain answer follows the CTI ring-answer flag on direct calls and is hidden when
            // record-all-incoming is set and answer-and-record, computed just above, is available.
            if (current) {
                if (isDirectCall() && (_cfgCtiRingAnswer != BOOL_UNKNOWN)) {
                    current = (_cfgCtiRingAnswer == BOOL_TRUE);
                    log("SetActions() Answer has been configured by server (CtiRingAnswer), enabled: " + (current ? "yes" : "no"));
                }
                if (current && cfgRecordAllIncoming()) {
                    if (actionAnswerAndRec.enabled) {
                        log("SetActions() Answer disabled: answer-n-record is preferred mode");
                        current = false;
                    }
                }
            }
            actionAnswer.enabled = current & !pendingOperationInProgress();

            //Hang up
            ///All cases of connected call
            current = callStateGet() == Call.STATE_CONNECTED;
            // Not blocked by other pending operations, only by a handover in progress.
            actionHangup.enabled = current && pendingOperationGet() != PENDINGOP_HANDOVER; //Forbidden after selecting handover extension

            //Recall
            current = callStateGet() == Call.STATE_PLAYINGPROMPT || callStateGet() == Call.STATE_LEAVINGMESSAGE;
            actionRecall.enabled = current & !pendingOperationInProgress();

            //Stop Hold
            //Enabled when placed on hold
            current = callStateGet() == Call.STATE_ONHOLD;
            actionStopHold.enabled = current & !pendingOperationInProgress();

            current = true;
            //Place on hold
            switch (callStateGet()) {
                // While ringing, a direct call follows the CTI ring-hold flag when known,
                // otherwise pickup support; calls with a channel may always be held. When
                // connected, the CTI hold flag must be BOOL_TRUE and no recording may run.
                case Call.STATE_CALLING:
                    if (isDirectCall() && _cfgCtiRingHold != BOOL_UNKNOWN) {
                        current = (_cfgCtiRingHold == BOOL_TRUE);
                        log("SetActions() Hold has been configured by server (CtiRingHold), enabled: " + (current ? "yes" : "no"));
                    } else {
                        current = !isDirectCall() || cfgCallPickup();
                    }
                    break;
                case Call.STATE_CONNECTED:
                    current = cfgCtiHold(false) && recordStateGet() == RECSTATE_IDLE;
                    break;
                default:
                    current = false;
            }
            actionHold.enabled = current & !pendingOperationInProgress();

            ///TRANSFER/PICKUP
            switch (callStateGet()) {
                // Same pattern as hold, using the CTI ring-transfer and CTI transfer flags.
                case Call.STATE_CALLING:
                    if (isDirectCall() && _cfgCtiRingTransfer != BOOL_UNKNOWN) {
                        current = (_cfgCtiRingTransfer == BOOL_TRUE);
                        log("SetActions() Transfer has been configured by server (CtiRingTransfer), enabled: " + (current ? "yes" : "no"));
                    } else {
                        current = !isDirectCall() || cfgCallPickup();
                    }
                    break;
                case Call.STATE_CONNECTED:
                    current = cfgCtiTransfer(false) && recordStateGet() == RECSTATE_IDLE;
                    break;
                default:
                    current = false;
            }
            actionTransfer.enabled = current & !pendingOperationInProgress();

            //All handover part
            actionHandover.enabled = canHandover();

            //Callback
            ///Finished calls only
            switch (callStateGet()) {
                // Callback is offered only for calls in an ended or history state.
                case Call.STATE_ANSWERED:
                case Call.STATE_DIALED:
                case Call.STATE_FINISHED:
                case Call.STATE_MISSED:
                    current = true;
                    break;
                default:
                    current = false;
            }
            actionCallback.enabled = current;

            //Take message
            ///Incoming call, pre-record stage
            current = (callStateGet() == Call.STATE_CALLING) && (!isDirectCall() || cfgCallPickup());
            // While ringing, calls with a channel can always go to the mailbox; direct calls only
            // with pickup support.
            actionTakeMsg.enabled = current & !pendingOperationInProgress();

            //RECORD part
            ///recording is possible in connected state only
            current = callStateGet() == Call.STATE_CONNECTED;

            //Lets check if recording is supported at all
            if (current) {
                // A per-call RECORDABLE value overrides the login flags, which otherwise all need
                // BOOL_TRUE.
                if (_recordableReportedByServer != BOOL_UNKNOWN) {
                    current = _recordableReportedByServer == BOOL_TRUE;
                    log("SetActions() Record enabled by server for the call: " + (current ? "yes" : "no"));
                } else {
                    if (current && !cfgRecordSupported()) {
                        log("SetActions() Record disabled: record not supported");
                        current = false;
                    }
                    if (current && !cfgRecordAllowed()) {
                        log("SetActions() Record disabled: record not allowed");
                        current = false;
                    }
                    if (current && !cfgBargeIn()) {
                        log("SetActions() Record disabled: barge-in not supported");
                        current = false;
                    }
                }
            } else {
                log("SetActions() Record disabled: call state");
            }

            if (current && pendingOperationInProgress()) {
                log("SetActions() Record disabled: pending operation");
                current = false;
            }

            // Continue depends only on the paused record state, while start needs the full checks
            // above; pause and stop stay disabled while a message is being left.
            actionRecordStart.enabled = current && _recordState == RECSTATE_IDLE;
            actionRecordContinue.enabled = _recordState == RECSTATE_PAUSED;

            current = callStateGet() != Call.STATE_LEAVINGMESSAGE && _recordState == RECSTATE_RECORDING;
            actionRecordPause.enabled = current;

            current = callStateGet() != Call.STATE_LEAVINGMESSAGE && _recordState != RECSTATE_IDLE;
            actionRecordStop.enabled = current;

            log("SetActions() Stop.");
        }
    }

    /**
     * Dispatches a fired action to its command. It re-checks enabled, and a null phone becomes the
     * call's localPhone. Remove publishes nothing more because removeCall already did; every other
     * action ends with a CALL_UPDATE.
     */
    private void onAction(Action action, Object param) {
        if (!action.enabled) {
            return;
        }

        Call call = action.call;
        boolean update = true;

        if (param == null) {
            // Substituted for every action, although the parameterless commands ignore it.
            param = call.localPhone;
        }

        if (action == call.actionAnswer) {
            call.cmdAnswer((Phone) param);
        } else if (action == call.actionAnswerAndRec) {
            call.cmdAnswerAndRec((Phone) param);
        } else if (action == call.actionCallback) {
            call.cmdCallback((Phone) param);
        } else if (action == call.actionTakeMsg) {
            call.cmdTakeMessage(0);
        } else if (action == call.actionHold) {
            call.cmdHold();
        } else if (action == call.actionStopHold) {
            call.cmdStopHold((Phone) param);
        } else if (action == call.actionRecall) {
            call.cmdRecall((Phone) param);
        } else if (action == call.actionTransfer) {
            call.cmdTransfer((Phone) param);
        } else if (action == call.actionRecordStart) {
            call.cmdRecordStart();
        } else if (action == call.actionRecordPause) {
            call.cmdRecordPause();
        } else if (action == call.actionRecordContinue) {
            call.cmdRecordContinue();
        } else if (action == call.actionRecordStop) {
            call.CmdRecordStop();
        } else if (action == call.actionHangup) {
            call.cmdHangup();
        } else if (action == call.actionHandover) {
            call.cmdHandover((Phone) param);
        } else if (action == call.actionRemove) {
            removeCall(call);
            update = false;
        }

        if (update) {
            log("EVENT_CALL_UPDATE on action, call " + call.id);
            subscription().onEvent(EVENT_CALL_UPDATE, call);
        }
    }

    /**
     * enabled starts true and is then maintained by Call.setActions; call ties the action to the
     * Call it drives.
     */
    public abstract class Action {
        public boolean enabled;
        public Call call;
        public String id;
        public Action actionNext;

        protected Action(Call on, String id) {
            enabled = true;
            actionNext = null;
            call = on;
            this.id = id;
        }
    }

    /**
     * fire() checks enabled here as well, so a disabled action never reaches onAction.
     */
    public class ActionNoParams extends Action {

        public ActionNoParams(Call on, String id) {
            super(on, id);
        }

        public void fire() {
            if (!enabled) {
                return;
            }
            onAction(this, null);
        }
    }

    public class ActionWithPhone extends Action {

        public ActionWithPhone(Call on, String id) {
            super(on, id);
        }

        /**
         * A null phone makes the command use the call's localPhone.
         */
        public void fire(Phone p) {
            if (!enabled) {
                return;
            }
            onAction(this, p);
        }
    }

    /**
     * Only external numbers are reformatted; other types are returned unchanged.
     */
    public String phoneFormat(String ext, int extType) {
        if (extType == Phone.EXTTYPE_EXTERNAL) {
            return phoneFormat(ext);
        } else {
            return ext;
        }
    }

    public String phoneFormat(Phone phone) {
        if (phone.extType == Phone.EXTTYPE_EXTERNAL) {
            return phoneFormat(phone.ext);
        } else {
            return phone.ext;
        }
    }

    /**
     * Keeps only ASCII digits; ten digits become "(123)4567890" from "123-456-7890", eleven become
     * "1(123)4567890", and any other count returns the input unchanged, separators included.
     */
    public String phoneFormat(String value) {
        StringBuilder buffer = new StringBuilder();
        char symbol;

        for (int i = 0; i < value.length(); i++) {
            symbol = value.charAt(i);
            if (symbol >= '0' && symbol <= '9') {
                buffer.append(symbol);
            }
        }

        String digits = buffer.toString();
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ")" + digits.substring(3);
        } else if (digits.length() == 11) {
            return digits.substring(0, 1) + "(" + digits.substring(1, 4) + ")" + digits.substring(4);
        } else {
            return value;
        }
    }

    /**
     * Same result as new Phone(ext), whose type is inferred from the number's length.
     */
    public Phone createPhone(String ext) {
        Phone result = new Phone();
        result.ext = ext;
        result.extTypeDetect();
        return result;
    }

}

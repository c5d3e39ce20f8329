/*
 * Maps numeric message codes to named packet kinds and back, and nests an Error enum for result
 * codes. Each Packet constant carries an explicit code, and fromCode turns a received integer back
 * into a constant by linear search, falling back to UNKNOWN. Error works differently: its codes
 * are the constants' ordinal positions, so for Error the declaration order is part of the
 * numbering.
 */
package com.quanolix.android;

public enum Packet {
    // ---------------------------------------------------------------------------------------------
    // pings, start at 0
    // ---------------------------------------------------------------------------------------------
    UNKNOWN(-1),
    X2X_PING(0),
    X2X_PONG(1),
    // ---------------------------------------------------------------------------------------------
    // connection management, start at 2
    // ---------------------------------------------------------------------------------------------
    C2S_CONNECT(2),
    S2C_CONNECT(3),
    /**
     * Declared ahead of S2C_SET_UNITID(4) but numbered 6; decoding matches on the code value only,
     * so listing order has no effect on which constant an integer maps to.
     */
    S2C_CONNECT_CHALLENGE(6),
    C2S_CONNECT_RESPONSE(7),
    S2C_SET_UNITID(4),
    C2S_UNITID_CHANGED(5),
    // ---------------------------------------------------------------------------------------------
    // project file management, start at 11
    // ---------------------------------------------------------------------------------------------
    C2S_CHECK_PROJECT(11),
    S2C_CHECK_PROJECT(12),
    C2S_UPDATE_PROJECT(13),
    S2C_UPDATE_PROJECT(14),
    C2S_PROJECT_UPDATED(15),
    S2C_UPDATE_PROJECT_RESOURCE(16),
    C2S_UPDATE_PROJECT_RESOURCE(17),
    // ---------------------------------------------------------------------------------------------
    // session data management, start at 21
    // ---------------------------------------------------------------------------------------------
    C2S_IN_SESSION(21),
    S2C_IN_SESSION(22),
    S2C_OUT_SESSION(23),
    C2S_OUT_SESSION(24),
    // ---------------------------------------------------------------------------------------------
    // private data sync, start at 31
    // ---------------------------------------------------------------------------------------------
    C2S_ACCEPT_SESSIONS(31),
    C2S_PUSH_SESSIONS(32),
    S2C_PUSH_COMPLETE(33),
    // ---------------------------------------------------------------------------------------------
    // data channel upgrades, start at 41
    // ---------------------------------------------------------------------------------------------
    C2S_DATA_CHANNEL(41),
    S2C_DATA_CHANNEL(42),
    // ---------------------------------------------------------------------------------------------
    // platform upgrades, start at 51
    // ---------------------------------------------------------------------------------------------
    S2C_UPGRADE_ADVISE(51),
    C2S_UPGRADE_REQUEST(52),
    S2C_UPGRADE_PAYLOAD(53),
    // ---------------------------------------------------------------------------------------------
    // periscope base, start at 61
    // ---------------------------------------------------------------------------------------------
    S2C_PERISCOPE_OPEN(61),
    S2C_PERISCOPE_CLOSE(62),
    S2C_PERISCOPE_ACK(63),
    // ---------------------------------------------------------------------------------------------
    // periscope command and control, start at 64
    // ---------------------------------------------------------------------------------------------
    S2C_PERISCOPE_COMMAND(64),
    C2S_PERISCOPE_CLOSED(65),
    C2S_PERISCOPE_IMAGE(66),
    C2S_PERISCOPE_UPDATE(67),
    C2S_PERISCOPE_CALL(68),
    // ---------------------------------------------------------------------------------------------
    // data bookkeeping, start at 70
    // ---------------------------------------------------------------------------------------------
    S2C_LIST_PROJECTS(70),
    C2S_LIST_PROJECTS(71),
    /**
     * Codes 172 and 173 sit outside the 70s of this group; fromCode compares values only, so they
     * still decode to these two constants.
     */
    S2C_REMOVE_PROJECT(172),
    C2S_REMOVE_PROJECT(173),
    S2C_REMOVE_ALL_PROJECTS(74),
    C2S_REMOVE_ALL_PROJECTS(75),
    // ---------------------------------------------------------------------------------------------
    // language updating
    // ---------------------------------------------------------------------------------------------
    C2S_LANGUAGE_REQUEST(81),
    S2C_LANGUAGE_PAYLOAD(82),
    // ---------------------------------------------------------------------------------------------
    // unknown command
    // ---------------------------------------------------------------------------------------------
    C2S_UNKNOWN_COMMAND(99),
    // ---------------------------------------------------------------------------------------------
    // license request
    // ---------------------------------------------------------------------------------------------
    C2S_LICENSE_REQUEST(103),
    S2C_LICENSE_RESPONSE(104),
    // ---------------------------------------------------------------------------------------------
    // Packets received in batch form
    // ---------------------------------------------------------------------------------------------
    C2S_OUT_SESSION_BATCH(105),
    S2C_OUT_SESSION_BATCH(106),
    C2S_IN_SESSION_BATCH(107),
    S2C_IN_SESSION_BATCH(108),
    // ---------------------------------------------------------------------------------------------
    // Compressed Packets
    // ---------------------------------------------------------------------------------------------
    C2S_UPDATE_PROJECT_COMPRESSED(109),
    S2C_UPDATE_PROJECT_COMPRESSED(110);

    /**
     * Wire value for this packet kind. It must be unique, because fromCode returns the first
     * constant whose code matches and a later duplicate would never be returned.
     */
    public final int code;

    Packet(int c) { code = c; }

    /**
     * values() builds a fresh array on each call and is scanned in declaration order; an unmatched
     * code such as 50 gives UNKNOWN rather than null or an exception, and an incoming -1 also
     * decodes to UNKNOWN.
     */
    public static Packet fromCode(int theCode) {
        for (Packet packet: Packet.values())
            if (packet.code == theCode)
                return packet;
        return UNKNOWN;
    }

    /**
     * The numeric value of each error is its position: SUCCESS is 0, PROTOCOL 1, NOT_PRESENT 7,
     * LICENSE 8, PROJECT_SESSION_LIMIT 9 and UNKNOWN 10. Inserting a constant anywhere but
     * directly before UNKNOWN shifts the code of every constant after it.
     */
    public enum Error {
        SUCCESS,
        PROTOCOL,
        PASSWORD,
        NOT_OPEN,
        LOCKED,
        UNAVAILABLE,
        OUTDATED,
        NOT_PRESENT,

        LICENSE,

        PROJECT_SESSION_LIMIT,

        // Codes are ordinals, so this must stay last; new error types go above it.
        UNKNOWN;

        /**
         * Compares the integer with each ordinal in turn; a negative or too large value, such as
         * -1 or 50, yields UNKNOWN, and so does 10, which is UNKNOWN's own ordinal.
         */
        public static Error fromCode(int code) {
            for (Error error: Error.values())
                if (error.ordinal() == code)
                    return error;
            return UNKNOWN;
        }
    }
}

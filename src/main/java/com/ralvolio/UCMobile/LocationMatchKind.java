/*
 * Match kinds that getMatch assigns, ordered from none through possible to reliable.
 */
package com.ralvolio.UCMobile;

enum LocationMatchKind {
    NoMatch,
    Possible,
    Reliable,
}

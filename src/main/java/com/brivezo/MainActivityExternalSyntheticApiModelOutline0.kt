/*
 * Declares an empty internal class with no fields, methods or behavior.
 */
package com.brivezo

internal class MainActivityExternalSyntheticApiModelOutline0 {
}

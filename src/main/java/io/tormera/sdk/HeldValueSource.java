/*
 * AdDataListener fixed to HeldValue data, adding no members of its own.
 */
package io.tormera.sdk;

public interface HeldValueSource extends AdDataListener<HeldValue> {
}

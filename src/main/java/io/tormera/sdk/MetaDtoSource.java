/*
 * AdDataListener fixed to MetaDto data, adding no members of its own.
 */
package io.tormera.sdk;

public interface MetaDtoSource extends AdDataListener<MetaDto> {
}

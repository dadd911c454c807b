/*
 * Empty subclass that reuses the Kickoff googlestart class under this package.
 */
package com.telneza.FootballManager.test;

public class googlestart extends com.telneza.Kickoff.googlestart {
}

package com.meldedex.sample.cryptochall;

/**
 * Checked exception that the controller turns into a 401 "Invalid JWT" response.
 */
public class UnauthorizedException extends Exception { }

package com.evsafen.ui.util;

/**
 * The object that goes along with a reply.
 */
public class JiePassObject {
}

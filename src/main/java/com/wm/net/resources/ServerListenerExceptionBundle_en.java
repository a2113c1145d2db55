package com.wm.net.resources;

/**
 * The English messages of ServerListenerExceptionBundle.
 */
public class ServerListenerExceptionBundle_en extends ServerListenerExceptionBundle {
}

/*
 * Carries no data: the class itself is the whole message.
 */
package com.quavovik.pocketvideo.events;

public class DeleteVoiceOverEvent {
}

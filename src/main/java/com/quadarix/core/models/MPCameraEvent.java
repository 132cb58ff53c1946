/*
 * Camera movement stages that camera event listeners receive.
 */
package com.quadarix.core.models;

public enum MPCameraEvent {
    MOVE_STARTED_GESTURE,
    MOVE_STARTED_API_ANIMATION,
    MOVE_STARTED_DEVELOPER_ANIMATION,
    ON_MOVE,
    MOVE_CANCELLED,
    IDLE,
    FINISHED,
    CANCELLED
}

    // legacy fullscreen map: nothing to draw

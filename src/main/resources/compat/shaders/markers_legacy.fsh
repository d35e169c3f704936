    // legacy markers: nothing to draw

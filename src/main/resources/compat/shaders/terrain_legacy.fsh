    // legacy terrain: nothing to draw

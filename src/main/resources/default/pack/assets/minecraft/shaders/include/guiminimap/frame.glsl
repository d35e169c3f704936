// GUI minimap frame helpers (placeholder)
float egFrameAlpha(vec2 uv) {
    return 0.0;
}

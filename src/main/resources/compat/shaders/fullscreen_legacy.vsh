// Legacy fullscreen map (placeholder: not drawn)
bool enoLegacyFullscreenVertex() {
    return false;
}

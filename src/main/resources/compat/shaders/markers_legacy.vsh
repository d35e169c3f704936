// Legacy minimap markers (placeholder: not drawn)
bool enoLegacyMarkerVertex() {
    return false;
}

// Legacy minimap terrain (placeholder: not drawn)
bool enoLegacyTerrainVertex() {
    return false;
}

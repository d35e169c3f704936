// Legacy RGBA decoder (placeholder)
vec4 enoLegacyRgba(vec4 color) {
    return color;
}

#version 330

#moj_import <minecraft:globals.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 texCoord1;
out vec2 texCoord2;
out vec3 minimapCarrierPosition;
out float minimap;
out float minimapShape;
out float keepEdges;
out float frameStyle;
out float frameThickness;
out float colorProfile;
out float transition;
out float fullscreenMinimap;
out float sx;
out float sy;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
    texCoord1 = vec2(0);
    texCoord2 = vec2(0);
    minimapCarrierPosition = vec3(0);
    minimap = float(0);
    minimapShape = float(0);
    keepEdges = float(0);
    frameStyle = float(0);
    frameThickness = float(0);
    colorProfile = float(0);
    transition = float(0);
    fullscreenMinimap = float(0);
    sx = float(0);
    sy = float(0);
}

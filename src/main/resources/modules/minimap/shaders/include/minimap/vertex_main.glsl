// minimap vertex stage (placeholder)
minimap = 0.0;
fullscreenMinimap = 0.0;

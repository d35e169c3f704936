// minimap vertex helpers (placeholder)

// Placeholder for the Element Call page bundle: a renderer that cannot run here.

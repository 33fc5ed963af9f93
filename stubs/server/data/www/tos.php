<!DOCTYPE html><html><head><meta charset="utf-8"><title>Nutzungsbedingungen</title></head>
<body><h1>Nutzungsbedingungen</h1><p>Libro ist eine Schul-App. Sei freundlich zu anderen, lade nur eigene Inhalte hoch.</p></body></html>

42
-7
+3
#t
#f
#\a
#\space
#\newline
"a string"

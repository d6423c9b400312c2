; one value of each kind that can be printed
42
#f
#\z
"text"
'symbol
'()
'(1 . 2)
'(a (b c) "d" #\e)
car
(lambda (x) x)

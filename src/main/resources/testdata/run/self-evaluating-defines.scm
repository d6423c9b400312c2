(define n 42)
(define b #f)
(define c #\space)
(define s "text")
n
b
c
s
